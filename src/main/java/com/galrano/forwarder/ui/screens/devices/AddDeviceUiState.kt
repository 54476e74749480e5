/*
 * Holds the immutable state of the add-device screen: pairing data with its QR bitmap, expiry and
 * paired result, plus a separate status for email setup.
 */
package com.galrano.forwarder.ui.screens.devices

import android.graphics.Bitmap
import com.galrano.forwarder.model.PairInitData
import com.galrano.forwarder.model.PairedDeviceInfo

/**
 * The defaults describe the initial state, where loading is true and every other field is empty or
 * false.
 */
data class AddDeviceUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val pairing: PairInitData? = null,
    val qr: Bitmap? = null,
    val expired: Boolean = false,
    val paired: PairedDeviceInfo? = null,
    /** E-Mail-Einrichtung wird gerade angefordert. */
    val emailSending: Boolean = false,
    /** Adresse, an die die Einrichtungs-Mail rausging. */
    val emailSentTo: String? = null,
    val emailError: String? = null,
)
