package com.galrano.forwarder.ui.screens.destination

import android.graphics.Bitmap

/**
 * Every field has a default, so DestinationUiState() is the starting state: kind NONE, not busy,
 * no error, nothing configured, no QR bitmap.
 */
data class DestinationUiState(
    val kind: DestKind = DestKind.NONE,
    val busy: Boolean = false,
    val error: String? = null,
    /** Welche Ziel-Arten als gesetzt gelten. */
    val configured: List<DestKind> = emptyList(),
    val justDone: Boolean = false,
    /** Der Test-SMS-Versand ging nicht raus. */
    val testFailed: Boolean = false,
    val accountEmail: String = "",
    /** x2chat-Bindungs-QR. */
    val x2Qr: Bitmap? = null,
    val x2Expired: Boolean = false,
)
