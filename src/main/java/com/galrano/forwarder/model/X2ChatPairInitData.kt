/*
 * Result of starting a chat pairing: SerialName maps the snake_case JSON keys, expires_at may be
 * missing and then becomes null, and qr_payload stays untyped JSON.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class X2ChatPairInitData(
    @SerialName("session_id") val sessionId: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("qr_payload") val qrPayload: JsonObject,
)
