/*
 * Decodes a login reply, where absent fields fall back to null or false.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val success: Boolean,
    val data: LoginData? = null,
    val error: ApiError? = null,
    val requires2fa: Boolean = false,
    val challengeToken: String? = null,
)
