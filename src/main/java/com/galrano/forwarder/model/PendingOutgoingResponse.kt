package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/**
 * Contains a list of SMS messages queued for sending.
 */
@Serializable
data class PendingOutgoingResponse(
    val success: Boolean,
    val count: Int = 0,
    val data: List<OutgoingSms> = emptyList()
)
