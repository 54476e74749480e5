package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/**
 * Only success is required in the JSON; missing fields decode to these defaults.
 */
@Serializable
data class DevicesResponse(
    val success: Boolean,
    val count: Int = 0,
    val onlineCount: Int = 0,
    val devices: List<Device> = emptyList(),
    val workspace: WorkspaceInfo? = null
)
