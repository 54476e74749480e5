/*
 * Serializable token plus UserInfo; refreshToken defaults to null, so the field may be missing
 * when decoding.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val token: String,
    val user: UserInfo,
    val refreshToken: String? = null,
)
