/*
 * Serializable heartbeat payload describing a device; all five string fields are required, since
 * none has a default.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    val deviceId: String,
    val deviceName: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersion: String
)
