/*
 * Kotlinx-serializable record of a server, code and token, with v defaulting to 1.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class QrPayload(
    val v: Int = 1,
    val server: String,
    val code: String,
    val token: String,
)
