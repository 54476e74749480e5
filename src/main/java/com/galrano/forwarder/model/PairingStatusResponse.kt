/*
 * Wraps a pairing-status reply: a success flag with optional data or error, both null when absent.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingStatusResponse(
    val success: Boolean,
    val data: PairingStatusData? = null,
    val error: ApiError? = null,
)
