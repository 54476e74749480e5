package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/**
 * A payload without "channels" decodes to an empty list, so callers cannot tell a missing list
 * from an empty one.
 */
@Serializable
data class ChannelsResponse(
    val success: Boolean,
    val channels: List<ChannelInfo> = emptyList()
)
