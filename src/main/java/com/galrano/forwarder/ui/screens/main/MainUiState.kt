package com.galrano.forwarder.ui.screens.main

/**
 * The defaults describe a state with nothing loaded: enabled true, zero counts, empty per-day
 * lists, nullable fields null.
 */
data class MainUiState(
    val serverUrl: String? = null,
    val deviceId: String? = null,
    // ID of the API key on the backend.
    val apiKeyId: Int? = null,
    // Display name of the workspace the key belongs to.
    val workspaceName: String? = null,
    val enabled: Boolean = true,
    val totalSent: Int = 0,
    val totalFailed: Int = 0,
    val queueSize: Int = 0,
    val lastSentAt: Long? = null,
    // The newest failed queue item's time and reason.
    val lastFailureMs: Long? = null,
    val lastFailureReason: String? = null,
    // Active SIMs; empty without the phone-state permission.
    val sims: List<SimInfo> = emptyList(),
    val byDay: List<Int> = emptyList(),
    val byDayLabels: List<String> = emptyList(),
    // True when the device is no longer paired.
    val unpaired: Boolean = false
)

data class SimInfo(val slot: Int, val carrierName: String, val phoneNumber: String)
