/*
 * Models one device command decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent id, command_type or status fails decoding; absent api_key_id or created_at becomes null,
 * and absent retry_count becomes 0.
 */
@Serializable
data class DeviceCommand(
    val id: Int,
    @SerialName("api_key_id") val apiKeyId: Int? = null,
    @SerialName("command_type") val commandType: String,
    val status: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("retry_count") val retryCount: Int? = 0
)
