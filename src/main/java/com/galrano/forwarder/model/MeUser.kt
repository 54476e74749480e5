/*
 * Describes a user record that kotlinx.serialization decodes from JSON.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the display_name or tenant_id keys are missing, those properties default to null.
 */
@Serializable
data class MeUser(
    val id: Int,
    val email: String,
    val role: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("tenant_id") val tenantId: Int? = null,
)
