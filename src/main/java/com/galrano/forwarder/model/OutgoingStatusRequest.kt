/*
 * Serializable body carrying a status string and an optional errorMessage, null when omitted.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class OutgoingStatusRequest(
    val status: String,
    val errorMessage: String? = null,
)
