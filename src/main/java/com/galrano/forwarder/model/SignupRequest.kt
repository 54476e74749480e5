/*
 * Serializable signup data: email and password are required, and name defaults to null.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class SignupRequest(
    val email: String,
    val password: String,
    val name: String? = null,
)
