package com.galrano.forwarder.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Ответ сервера, в котором поле `error` может прийти в любой JSON-форме.
 */
@Serializable
data class LooseResponse(
    val success: Boolean,
    val error: JsonElement? = null,
    val message: String? = null,
)
