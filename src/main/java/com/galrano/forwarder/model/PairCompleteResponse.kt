/*
 * Serializable reply with a success flag, plus data or error that default to null when absent.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class PairCompleteResponse(
    val success: Boolean,
    val data: PairCompleteData? = null,
    val error: ApiError? = null
)
