package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class PairInitResponse(
    val success: Boolean,
    val data: PairInitData? = null,
    val error: ApiError? = null,
)
