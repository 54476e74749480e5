/*
 * Serializable channel-creation result whose channel and error fields default to null when
 * missing.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ChannelCreateResponse(
    val success: Boolean,
    val channel: ChannelInfo? = null,
    val error: JsonElement? = null   // can be string or object
)
