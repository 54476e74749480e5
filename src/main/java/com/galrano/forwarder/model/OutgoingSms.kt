/*
 * Describes one outgoing SMS as JSON via kotlinx.serialization; absent sim_slot or retry_count
 * keys decode as 0, and retry_count also accepts null.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OutgoingSms(
    val id: Int,
    val recipient: String,
    val message: String,
    @SerialName("sim_slot")
    val simSlot: Int = 0,
    val status: String,
    @SerialName("retry_count")
    val retryCount: Int? = 0,
)
