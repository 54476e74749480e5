package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/** The device that used a pairing code. */
@Serializable
data class PairedDeviceInfo(
    val deviceId: String,
    val deviceName: String? = null,
    val deviceModel: String? = null,
)
