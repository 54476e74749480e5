/*
 * Serializable pair of email and password credentials for a login attempt.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
