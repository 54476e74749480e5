/*
 * Serializable list of channel ids, kept under the serial name channel_ids.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RuleActions(
    @SerialName("channel_ids") val channelIds: List<Int>,
)
