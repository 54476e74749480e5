/*
 * Serializable envelope with a success flag; data decodes as null when the payload omits it.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val success: Boolean,
    val data: MeData? = null,
)
