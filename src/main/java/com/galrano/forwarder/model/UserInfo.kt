/*
 * Holds a user's identity decoded from JSON.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case and camelCase display-name keys fill separate nullable fields, and a missing role
 * becomes user.
 */
@Serializable
data class UserInfo(
    val id: Int,
    val email: String,
    val role: String = "user",
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("displayName") val displayNameCamel: String? = null,
)
