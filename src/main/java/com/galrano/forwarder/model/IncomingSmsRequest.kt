package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An SMS or a notification (type "push") uploaded with the device's API key. */
@Serializable
data class IncomingSmsRequest(
    @SerialName("device_id") val deviceId: String,
    val type: String,
    val sender: String? = null,
    val content: String? = null,
    val timestamp: Long,
    @SerialName("sim_slot") val simSlot: Int? = null,
    @SerialName("source_app") val sourceApp: String? = null,
)
