package com.galrano.forwarder.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two optional fields use snake_case names on the wire and default to null when absent.
 */
@Serializable
data class CommandStatusRequest(
    val status: String,
    @SerialName("result_data") val resultData: String? = null,
    @SerialName("error_message") val errorMessage: String? = null
)
