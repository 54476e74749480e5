/*
 * Serializable channel record with no defaults, so id, name and type are all required.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelInfo(
    val id: Int,
    val name: String,
    val type: String
)
