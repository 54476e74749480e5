/*
 * Defines one message as a kotlinx.serialization record that can be encoded and decoded.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id; missing fields take their defaults (type "sms", timestamp 0), and five
 * fields use snake_case keys.
 */
@Serializable
data class Message(
    val id: Long,
    val type: String = "sms",
    val sender: String? = null,
    val content: String? = null,
    val timestamp: Long = 0,
    @SerialName("received_at") val receivedAt: Long? = null,
    @SerialName("sim_slot") val simSlot: Int? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
    @SerialName("source_app") val sourceApp: String? = null,
)
