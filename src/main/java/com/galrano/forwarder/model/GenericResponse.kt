/*
 * Serializable result with a success flag; message may be absent from input and then decodes as
 * null.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class GenericResponse(val success: Boolean, val message: String? = null)
