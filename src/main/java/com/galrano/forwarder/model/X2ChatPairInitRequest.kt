/*
 * Request body for starting a chat pairing: name is optional, and parse_mode is "HTML" unless the
 * caller sets it.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class X2ChatPairInitRequest(
    val name: String? = null,
    @SerialName("parse_mode") val parseMode: String = "HTML",
)
