/*
 * Serializable payload of a code, token, expiry and server URL, with the snake_case keys
 * expires_at and server_url mapped to camelCase properties.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairInitData(
    val code: String,
    val token: String,
    @SerialName("expires_at")
    val expiresAt: Long,
    @SerialName("server_url")
    val serverUrl: String
)
