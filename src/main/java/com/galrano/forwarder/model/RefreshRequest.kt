package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

/** Trades the stored refresh token for a new JWT. */
@Serializable
data class RefreshRequest(val refreshToken: String)
