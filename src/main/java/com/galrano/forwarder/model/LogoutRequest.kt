/*
 * Carries the refresh token that is serialized for a logout request.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    val refreshToken: String,
)
