package com.galrano.forwarder.util

import androidx.annotation.StringRes
import com.galrano.forwarder.ForwarderApp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

/**
 * The message in the relay's error body: `error` as a string, `error.message`, or a top-level
 * `message`; null when the body holds none of them.
 */
fun serverMessage(e: HttpException): String? = try {
    val body = e.response()?.errorBody()?.string().orEmpty()
    val root = Json.parseToJsonElement(body).jsonObject
    when (val error = root["error"]) {
        is JsonPrimitive -> error.content.takeIf { error.isString && it.isNotBlank() }
        is JsonObject -> (error["message"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
        else -> null
    } ?: (root["message"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
} catch (_: Exception) {
    null
}

@JvmName("serverMessageOf")
fun HttpException.serverMessage(): String? = serverMessage(this)

/**
 * A message for the user: the relay's own text for an HTTP error, else the [fallback] string
 * (the screens pass their "no connection" text).
 */
fun humanizeError(e: Throwable, @StringRes fallback: Int): String =
    (e as? HttpException)?.let { serverMessage(it) } ?: ForwarderApp.instance.getString(fallback)

@JvmName("humanizeErrorOf")
fun Throwable.humanizeError(@StringRes fallback: Int): String = humanizeError(this, fallback)
