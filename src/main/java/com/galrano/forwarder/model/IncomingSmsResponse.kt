/*
 * Serializable reply holding a success flag; id and error default to null when the field is
 * missing.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class IncomingSmsResponse(
    val success: Boolean,
    val id: Long? = null,
    val error: String? = null,
)
