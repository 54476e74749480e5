/*
 * Holds a decoded reply with a required success flag; data and the error, kept as raw JSON,
 * default to null.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class X2ChatPairInitResponse(
    val success: Boolean,
    val data: X2ChatPairInitData? = null,
    val error: JsonElement? = null,
)
