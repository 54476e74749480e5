package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/** One page of messages; total counts every message that matches the query. */
@Serializable
data class SmsListResponse(
    val success: Boolean,
    val data: List<Message> = emptyList(),
    val total: Int = 0,
)
