package com.galrano.forwarder.ui.screens.destination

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
import com.galrano.forwarder.api.ForwarderApi
import com.galrano.forwarder.model.CreateChannelRequest
import com.galrano.forwarder.model.CreateRuleRequest
import com.galrano.forwarder.model.RuleActions
import com.galrano.forwarder.model.X2ChatPairInitRequest
import com.galrano.forwarder.util.humanizeError
import com.galrano.forwarder.util.serverMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import retrofit2.HttpException

/**
 * Connects a destination on the relay: a channel (e-mail, Telegram, or X2Chat through a QR
 * pairing), a rule sending all messages to it, and a test send. The second phone is only a guide;
 * it counts as set up once the user says so.
 */
class DestinationViewModel : ViewModel() {

    private val _state = MutableStateFlow(DestinationUiState())
    val state: StateFlow<DestinationUiState> = _state.asStateFlow()
    private var job: Job? = null

    init {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            _state.update { it.copy(accountEmail = app.prefs.userEmail.first().orEmpty()) }
            // Without the channel list the options simply show as not set up.
            val resp = try {
                app.api.viewer().listChannels()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (resp?.success == true) {
                val kinds = resp.channels.mapNotNull { KINDS_BY_TYPE[it.type] }
                _state.update { it.copy(configured = (it.configured + kinds).distinct()) }
            }
        }
    }

    fun choose(kind: DestKind) {
        _state.update { it.copy(kind = kind, error = null, justDone = false, testFailed = false) }
        if (kind == DestKind.X2CHAT) startX2ChatPairing()
    }

    /** Leaves the sub-flow; a connect or X2Chat pairing still running is abandoned. */
    fun backToList() {
        job?.cancel()
        _state.update {
            it.copy(kind = DestKind.NONE, busy = false, error = null, justDone = false, testFailed = false, x2Qr = null, x2Expired = false)
        }
    }

    fun markSecondPhoneDone() {
        _state.update {
            it.copy(kind = DestKind.SECOND_PHONE, justDone = true, testFailed = false, error = null,
                configured = (it.configured + DestKind.SECOND_PHONE).distinct())
        }
    }

    fun connectEmail(email: String) {
        connect(DestKind.EMAIL, CreateChannelRequest(name = "E-mail", type = "email", config = mapOf("email" to email)))
    }

    fun connectTelegram(token: String, chatId: String) {
        connect(DestKind.TELEGRAM, CreateChannelRequest(name = "Telegram", type = "telegram",
            config = mapOf("bot_token" to token, "chat_id" to chatId)))
    }

    /** A new pairing session: its QR for X2Chat to scan, then a poll until it is confirmed or expires. */
    fun startX2ChatPairing() {
        job?.cancel()
        job = viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, x2Qr = null, x2Expired = false) }
            guarded {
                val api = ForwarderApp.instance.api.viewer()
                val init = api.x2chatPairInit(X2ChatPairInitRequest(name = X2CHAT_NAME))
                val data = init.data
                if (!init.success || data == null) return@guarded fail(errorText(init.error))
                _state.update { it.copy(busy = false, x2Qr = encodeQr(data.qrPayload.toString())) }
                while (true) {
                    delay(2000L)
                    val wait = try {
                        api.x2chatPairWait(data.sessionId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // Transient network errors are retried on the next tick.
                        continue
                    }
                    when (wait.status) {
                        "confirmed" -> {
                            val channelId = wait.channelId ?: return@guarded fail(wait.error)
                            _state.update { it.copy(busy = true, x2Qr = null) }
                            return@guarded finish(DestKind.X2CHAT, api, channelId, X2CHAT_NAME)
                        }
                        "expired" -> return@guarded _state.update { it.copy(x2Qr = null, x2Expired = true) }
                        else -> wait.error?.let { return@guarded fail(it) }
                    }
                }
            }
        }
    }

    private fun connect(kind: DestKind, request: CreateChannelRequest) {
        job?.cancel()
        job = viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            guarded {
                val api = ForwarderApp.instance.api.viewer()
                val created = api.createChannel(request)
                val channel = created.channel
                if (!created.success || channel == null) return@guarded fail(errorText(created.error))
                finish(kind, api, channel.id, request.name)
            }
        }
    }

    /** Routes all messages to the channel, sends a test and shows the done view. */
    private suspend fun finish(kind: DestKind, api: ForwarderApi, channelId: Int, name: String) {
        val rule = api.createRule(CreateRuleRequest(
            name = "All messages → $name",
            conditions = JsonObject(emptyMap()),
            actions = RuleActions(listOf(channelId)),
        ))
        if (!rule.success) return fail(errorText(rule.error) ?: rule.message)
        // The destination stays connected when only the test send is refused; the done view says so.
        val tested = try {
            api.testChannel(channelId).success
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        _state.update {
            it.copy(kind = kind, busy = false, error = null, justDone = true, testFailed = !tested,
                configured = (it.configured + kind).distinct(), x2Qr = null, x2Expired = false)
        }
    }

    private suspend fun guarded(block: suspend () -> Unit) {
        val app = ForwarderApp.instance
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            fail(e.serverMessage() ?: app.getString(R.string.dest_err_http, e.code()))
        } catch (e: Exception) {
            fail(e.humanizeError(R.string.dest_err_connection))
        }
    }

    private fun fail(message: String?) {
        val text = message?.takeIf { it.isNotBlank() } ?: ForwarderApp.instance.getString(R.string.dest_err_failed)
        _state.update { it.copy(busy = false, error = text, x2Qr = null) }
    }

    /** The relay's `error` as text, whether a string, an object with a message, or a list of either. */
    private fun errorText(error: JsonElement?): String? = when (error) {
        null -> null
        is JsonPrimitive -> error.contentOrNull
        is JsonObject -> errorText(error["message"]) ?: errorText(error["error"]) ?: errorText(error["code"])
        is JsonArray -> error.firstNotNullOfOrNull { errorText(it) }
    }?.takeIf { it.isNotBlank() }

    private fun encodeQr(text: String, sizePx: Int = 640): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(sizePx * sizePx) { i -> if (matrix[i % sizePx, i / sizePx]) AndroidColor.BLACK else AndroidColor.WHITE }
        return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.RGB_565)
    }

    companion object {
        private const val X2CHAT_NAME = "X2Chat"
        private val KINDS_BY_TYPE = mapOf("email" to DestKind.EMAIL, "telegram" to DestKind.TELEGRAM, "x2chat" to DestKind.X2CHAT)

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { DestinationViewModel() }
        }
    }
}
