package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three fields are required; expires_at and sent_to are the snake_case JSON keys.
 */
@Serializable
data class EmailInstructionsData(
    val code: String,
    @SerialName("expires_at")
    val expiresAt: Long,
    @SerialName("sent_to")
    val sentTo: String
)
