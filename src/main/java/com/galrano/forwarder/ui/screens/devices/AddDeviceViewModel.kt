/*
 * Asks the server for a one-time pairing code, packs the server URL, code and token into a JSON
 * payload, renders it as a QR bitmap, then polls the pairing status every three seconds until the
 * code is used or expires. All screen data lives in one AddDeviceUiState flow. start() resets that
 * state. poll() checks on each tick that the state still holds its code, so a newer start() or a
 * recorded pairing ends it. The e-mail request runs on its own and is guarded by the emailSending
 * flag.
 */
package com.galrano.forwarder.ui.screens.devices

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.model.EmailInstructionsRequest
import com.galrano.forwarder.model.PairedDeviceInfo
import com.galrano.forwarder.util.humanizeError
import com.galrano.forwarder.util.serverMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import java.util.Locale

/**
 * Generates a one-time pairing code on the server, shows it as a QR code and polls the status
 * endpoint until a second device uses it or it expires.
 */
class AddDeviceViewModel : ViewModel() {

    /**
     * Every update copies the current value, so fields one flow does not touch, such as the e-mail
     * status, survive the other flow's updates.
     */
    private val _state = MutableStateFlow(AddDeviceUiState())
    val state: StateFlow<AddDeviceUiState> = _state.asStateFlow()
    /**
     * Covers both the init request and the poll loop of the current attempt, and is null until the
     * first start().
     */
    private var startJob: Job? = null

    /**
     * A code is requested as soon as the view model is created.
     */
    init {
        start()
    }

    fun stop() {
        // The poll loop ends at its next suspension point. State is not reset, so the last QR
        // stays shown.
        startJob?.cancel()
    }

    /** Generate a (fresh) code and begin polling. */
    fun start() {
        // Cancelling the old attempt first keeps at most one attempt polling.
        startJob?.cancel()
        startJob = viewModelScope.launch {
            // Old pairing and qr stay in state until the new ones replace them, and the e-mail
            // fields are untouched.
            _state.value = _state.value.copy(loading = true, error = null, expired = false, paired = null)
            val app = ForwarderApp.instance
            try {
                val init = app.api.viewer().pairInit()
                val pairing = init.data
                // Both success set to false and a missing data field count as failure, and the
                // server's message is preferred over the generic string.
                if (!init.success || pairing == null) {
                    _state.value = _state.value.copy(loading = false, error = init.error?.message ?: app.getString(R.string.pair_err_failed))
                    return@launch
                }
                // If the server didn't send its URL, fall back to the one this app is configured with.
                val serverUrl = pairing.serverUrl.ifBlank { app.prefs.serverUrl.first() ?: "https://relay.example" }
                // Example result:
                // {"v":1,"server":"<url>","code":"<code>","token":"<token>","scope":"sender"}.
                val qrPayload = JSONObject()
                    .put("v", 1)
                    .put("server", serverUrl)
                    .put("code", pairing.code)
                    .put("token", pairing.token)
                    .put("scope", "sender")
                    .toString()
                _state.value = _state.value.copy(
                    loading = false,
                    pairing = pairing,
                    qr = encodeQr(qrPayload),
                )
                // poll suspends inside this job, so cancelling startJob also stops polling.
                poll(pairing.code, pairing.expiresAt)
            } catch (e: HttpException) {
                // Status 429 gets its own quota message. Any other status is shown with its
                // number.
                val msg = if (e.code() == 429) app.getString(R.string.pair_self_quota) else app.getString(R.string.pair_err_http, e.code())
                _state.value = _state.value.copy(loading = false, error = msg)
            } catch (e: CancellationException) {
                // stop() or a newer start() cancelled this pairing: no failure to show.
                throw e
            } catch (e: Exception) {
                // Any other failure text comes from humanizeError, given the connection-error
                // string.
                _state.value = _state.value.copy(loading = false, error = e.humanizeError(R.string.pair_err_connection))
            }
        }
    }

    /**
     * expiresAt is compared with System.currentTimeMillis(), so it is in epoch milliseconds.
     */
    private suspend fun poll(code: String, expiresAt: Long) {
        val app = ForwarderApp.instance
        while (true) {
            // Exits when a newer code has replaced this one or a pairing is already recorded.
            if (_state.value.pairing?.code != code || _state.value.paired != null) return
            delay(3000L)

            // The local expiry check runs before the network call, so the code is marked expired
            // even when the server is unreachable.
            if (System.currentTimeMillis() > expiresAt) {
                _state.value = _state.value.copy(expired = true)
                return
            }
            try {
                // A response without data skips to the next tick through continue, which waits
                // another three seconds.
                val data = app.api.viewer().pairingStatus(code).data ?: continue
                when {
                    data.used -> {
                        // If the server omits device details, a PairedDeviceInfo is built from the
                        // code, so paired becomes non-null and polling ends.
                        _state.value = _state.value.copy(paired = data.device ?: PairedDeviceInfo(code))
                        return
                    }
                    data.expired -> {
                        _state.value = _state.value.copy(expired = true)
                        return
                    }
                }
            } catch (e: Exception) {
                // Transient network errors are retried on the next tick.
            }
        }
    }

    /**
     * Ask the server to e-mail the pairing instructions, in the app's chosen language or, if none
     * is set, the device's.
     */
    fun emailInstructions() {
        // Ignores repeated taps while a request is in flight.
        if (_state.value.emailSending) return
        viewModelScope.launch {
            _state.value = _state.value.copy(emailSending = true, emailError = null)
            val app = ForwarderApp.instance
            // Each branch yields the final state, and that state copies the value current after
            // the request returns.
            _state.value = try {
                // A stored locale wins. Otherwise the device language code is used, for example
                // "de".
                val language = app.prefs.locale.first() ?: Locale.getDefault().language
                val resp = app.api.viewer().emailPairInstructions(EmailInstructionsRequest(language))
                val data = resp.data
                if (resp.success && data != null) {
                    _state.value.copy(emailSending = false, emailSentTo = data.sentTo)
                } else {
                    _state.value.copy(emailSending = false, emailError = resp.error?.message ?: app.getString(R.string.adddevice_email_error))
                }
            } catch (e: HttpException) {
                // The server-supplied message is tried first, then the status-code string.
                _state.value.copy(emailSending = false, emailError = e.serverMessage() ?: app.getString(R.string.pair_err_http, e.code()))
            } catch (e: Exception) {
                _state.value.copy(emailSending = false, emailError = e.humanizeError(R.string.adddevice_email_error))
            }
        }
    }

    /**
     * Writes the matrix pixel by pixel into an opaque RGB_565 bitmap with a margin hint of 1. The
     * default size means 640 × 640 = 409,600 setPixel calls.
     */
    private fun encodeQr(text: String, sizePx: Int = 640): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        for (x in 0 until sizePx) for (y in 0 until sizePx) {
            bitmap.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
        }
        return bitmap
    }

    companion object {
        /**
         * No constructor arguments are needed, because dependencies are read from
         * ForwarderApp.instance.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { AddDeviceViewModel() }
        }
    }
}
