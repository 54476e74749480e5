/*
 * Drives the device pairing screen: it turns a scanned QR text, a typed code or a server-issued
 * self-registration into one pairing request, and publishes progress, errors and success as a
 * single UI state. consumeQr, pairManual and selfPair all end in pairWith. pairWith sends the
 * device details to the chosen server, stores the returned API key, starts the forwarding service
 * and syncs the workspace. Both network paths check the loading flag first, so only one request
 * runs at a time, and each replaces the whole state rather than editing it.
 */
package com.galrano.forwarder.ui.screens.pair

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galrano.forwarder.BuildConfig
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.model.PairCompleteRequest
import com.galrano.forwarder.model.QrPayload
import com.galrano.forwarder.service.ForwarderService
import com.galrano.forwarder.util.humanizeError
import com.galrano.forwarder.util.serverMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.net.URLDecoder

class PairViewModel : ViewModel() {
    /**
     * The coroutine paths replace the state with a fresh PairUiState, which clears stale errors
     * and flags; only setError and clearError copy it to keep the other fields.
     */
    private val _state = MutableStateFlow(PairUiState())
    val state: StateFlow<PairUiState> = _state.asStateFlow()

    /**
     * Lets QR JSON carry extra fields without failing; a missing required field still throws and
     * sends consumeQr on to the URL form.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Sichtbare Fehlermeldung setzen — überschreibt keine Lade-/Erfolgszustände */
    fun setError(message: String) {
        _state.value = _state.value.copy(error = message)
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun consumeQr(raw: String) {
        try {
            // Any parse failure is swallowed below, not just malformed JSON; a successful decode
            // pairs with the default method "qr".
            val payload = json.decodeFromString(QrPayload.serializer(), raw)
            pairWith(payload.server, payload.code, payload.token)
            return
        } catch (_: Exception) {
            // kein JSON-Payload, weiter mit der URL-Form
        }
        // Tolerant: innerhalb des Query-Strings nach den Werten greifen.
        val regex = "\\?(?:c|code)=([\\w-]+).*?(?:t|token)=([\\w-]+).*?(?:s|server)=([^&\\s]+)".toRegex()
        val parsed = regex.find(raw)?.let { m ->
            Triple(m.groupValues[1], m.groupValues[2], URLDecoder.decode(m.groupValues[3], "UTF-8"))
        }
        if (parsed == null) {
            setError(ForwarderApp.instance.getString(R.string.pair_err_qr_unrecognized))
            return
        }
        // The Triple holds code, token and server in that order, so it is reordered here to match
        // pairWith's server-first parameters.
        pairWith(parsed.third, parsed.first, parsed.second)
    }

    /**
     * Koppeln ohne Kamera: Code (3×3 Blöcke, z. B. ABC-DEF-GHK) + Geräte-Token, manuell eingegeben.
     */
    fun pairManual(server: String, code: String, token: String) {
        // Only the code is normalized; server and token are passed on exactly as typed.
        pairWith(
            server = server,
            code = normalizePairCode(code),
            token = token,
            method = "manual",
        )
    }

    /**
     * Pairing-Code in das 3×3-Format bringen: alle Nicht-Alphanumerik-Zeichen
     * (Leerzeichen, Mittestriche, Klammern …) entfernen und nach 3er-Gruppen neu setzen — damit wird
     * alles wie z. B. „JNX-VN5-QPG" akzeptiert. Bei anderer Länge nur getrimmt und großgeschrieben.
     */
    internal fun normalizePairCode(raw: String): String {
        val clean = raw.uppercase().filter { it.isLetterOrDigit() }
        // Example: "jnx vn5-qpg" cleans to JNXVN5QPG, which has 9 characters, and becomes
        // JNX-VN5-QPG. "ab-c " cleans to only 3 characters, so the raw input is returned trimmed
        // and uppercased as AB-C.
        return if (clean.length == 9) "${clean.substring(0, 3)}-${clean.substring(3, 6)}-${clean.substring(6)}" else raw.trim().uppercase()
    }

    /**
     * Dieses Gerät selbst registrieren: holt Code + Geräte-Token vom Server, dann wird das
     * Pairing wie ein QR-Scan abgeschlossen. Nur für eingeloggte Nutzer (Token).
     */
    fun selfPair() {
        // Ignores repeated calls while any pairing request is running.
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.value = PairUiState(loading = true)
            val app = ForwarderApp.instance
            try {
                val token = app.prefs.jwt.first()
                if (token.isNullOrEmpty()) {
                    _state.value = PairUiState(error = app.getString(R.string.pair_self_need_login), needLogin = true)
                    return@launch
                }
                // The server URL is chosen in this order: the one returned by pairInit unless it
                // is blank, then the stored server URL, then this fixed default.
                val serverUrl = app.prefs.serverUrl.first() ?: "https://gateway.example"
                val resp = app.api.viewer().pairInit()
                val data = resp.data
                if (resp.success && data != null) {
                    _state.value = PairUiState()
                    // The nested pairWith call runs after loading was reset to false just above;
                    // otherwise its own loading guard would return immediately and the pairing
                    // would never complete.
                    pairWith(if (data.serverUrl.isBlank()) serverUrl else data.serverUrl, data.code, data.token, method = "self")
                } else {
                    _state.value = PairUiState(error = resp.error?.message ?: app.getString(R.string.pair_err_failed))
                }
            } catch (e: HttpException) {
                // 429 and 401 get their own messages. Other codes prefer the server's error text
                // and fall back to a generic message that includes the status code. Only a 401
                // sets needLogin, so the screen can ask the user to log in.
                val msg = when (e.code()) {
                    429 -> app.getString(R.string.pair_self_quota)
                    401 -> app.getString(R.string.pair_self_need_login)
                    else -> e.serverMessage() ?: app.getString(R.string.pair_err_http, e.code())
                }
                _state.value = PairUiState(error = msg, needLogin = e.code() == 401)
            } catch (e: Exception) {
                _state.value = PairUiState(error = e.humanizeError(R.string.pair_err_connection))
            }
        }
    }

    /** @param method Pairing-Methode: qr (Scan), manual (Code eingetippt) oder self (Selbst-Registrierung) */
    private fun pairWith(server: String, code: String, token: String, method: String = "qr") {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.value = PairUiState(loading = true)
            val app = ForwarderApp.instance
            try {
                // Reuses the stored device id or creates a new one; a non-null id in the response
                // takes precedence when the pairing is saved.
                val deviceId = app.prefs.getDeviceIdOrCreate()
                val request = PairCompleteRequest(
                    code = code,
                    token = token,
                    deviceId = deviceId,
                    deviceModel = Build.MODEL,
                    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                    androidVersion = Build.VERSION.RELEASE,
                    appVersion = BuildConfig.VERSION_NAME,
                    method = method,
                )
                // The client is built for the server passed in by the caller, not for the stored
                // server URL.
                val api = app.api.pairingApi(server)
                val resp = api.pairComplete(request)
                if (!resp.success || resp.data == null) {
                    _state.value = PairUiState(error = resp.error?.message ?: app.getString(R.string.pair_err_failed))
                    return@launch
                }
                val data = resp.data
                // Saving comes before the service start and the workspace sync, so both see the
                // new server and key. Success is published only after every step has finished, and
                // an exception in any step is reported as an error instead.
                app.prefs.savePairing(
                    serverUrl = data.serverUrl,
                    apiKey = data.apiKey,
                    apiKeyId = data.apiKeyId,
                    deviceId = data.deviceId ?: deviceId,
                )
                ForwarderService.start(app.applicationContext)
                // Workspace aus dem neuen API-Key übernehmen
                app.api.syncWorkspaceFromKey()
                _state.value = PairUiState(success = true)
            } catch (e: HttpException) {
                _state.value = PairUiState(error = e.serverMessage() ?: app.getString(R.string.pair_err_http, e.code()))
            } catch (e: Exception) {
                _state.value = PairUiState(error = e.humanizeError(R.string.pair_err_connection))
            }
        }
    }

    companion object {
        /**
         * Builds the view model with no arguments; its dependencies are read from
         * ForwarderApp.instance when its methods run.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { PairViewModel() }
        }
    }
}
