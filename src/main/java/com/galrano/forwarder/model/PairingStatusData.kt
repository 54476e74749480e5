/*
 * Pairing code status decoded from JSON: used and expired flags, expiry time, paired device.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON fields default to false, 0 or null.
 */
@Serializable
data class PairingStatusData(
    val code: String,
    val used: Boolean = false,
    val expired: Boolean = false,       // TTL ist abgelaufen
    @SerialName("expires_at") val expiresAt: Long = 0L,
    val device: PairedDeviceInfo? = null,
)
