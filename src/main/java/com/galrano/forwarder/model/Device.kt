package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/**
 * One device of the account, as listDevices returns it; online is the relay's view of recent
 * heartbeats.
 */
@Serializable
data class Device(
    val deviceId: String,
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val androidVersion: String? = null,
    val appVersion: String? = null,
    val online: Boolean = false,
    val lastSeen: Long? = null,
)
