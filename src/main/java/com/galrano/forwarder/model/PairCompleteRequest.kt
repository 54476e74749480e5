package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/** Completes a pairing code with its token; method is qr, manual or self. */
@Serializable
data class PairCompleteRequest(
    val code: String,
    val token: String,
    val deviceId: String,
    val deviceModel: String,
    val deviceName: String,
    val androidVersion: String,
    val appVersion: String,
    val method: String,
)
