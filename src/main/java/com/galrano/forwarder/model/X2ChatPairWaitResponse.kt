/*
 * Holds a decoded reply where only status is required; the snake_case JSON keys map to camelCase
 * fields, and absent fields become null.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class X2ChatPairWaitResponse(
    val status: String,
    @SerialName("channel_id") val channelId: Int? = null,
    @SerialName("bot_username") val botUsername: String? = null,
    val error: String? = null,
)
