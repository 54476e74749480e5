/*
 * Serializable result envelope: a success flag, with data and error decoding as null when absent.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailInstructionsResponse(
    val success: Boolean,
    val data: EmailInstructionsData? = null,
    val error: ApiError? = null
)
