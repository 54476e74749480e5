/*
 * Carries an API key, its numeric id, a server URL and an optional device id, serialized under
 * snake_case JSON names.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON without device_id still decodes with deviceId as null, but the other three keys must be
 * present.
 */
@Serializable
data class PairCompleteData(
    @SerialName("api_key")
    val apiKey: String,
    @SerialName("api_key_id")
    val apiKeyId: Int,
    @SerialName("server_url")
    val serverUrl: String,
    @SerialName("device_id")
    val deviceId: String? = null,
)
