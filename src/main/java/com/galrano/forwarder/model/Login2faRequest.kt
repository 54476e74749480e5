package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

// ---- auth ----

@Serializable
data class Login2faRequest(val challengeToken: String, val code: String)
