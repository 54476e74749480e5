package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/**
 * Returns commands that are waiting to be executed on this device.
 */
@Serializable
data class PendingCommandsResponse(
    val success: Boolean,
    val count: Int = 0,
    val data: List<DeviceCommand> = emptyList()
)
