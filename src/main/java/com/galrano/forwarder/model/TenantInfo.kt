/*
 * Holds a tenant's plan and usage limits, decoded from JSON with snake_case keys.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing limit keys decode as 1 device and 100 SMS per month.
 */
@Serializable
data class TenantInfo(
    val id: Int,
    val name: String,
    val plan: String,
    @SerialName("plan_status") val planStatus: String,
    @SerialName("max_devices") val maxDevices: Int = 1,
    @SerialName("max_sms_per_month") val maxSmsPerMonth: Int = 100,
)
