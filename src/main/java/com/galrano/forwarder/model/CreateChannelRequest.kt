/*
 * Request body for creating a channel; an omitted enabled field decodes as true.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateChannelRequest(
    val name: String,
    val type: String,
    val config: Map<String, String>,
    val enabled: Boolean = true
)
