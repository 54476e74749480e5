package com.galrano.forwarder.ui.screens.settings

import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.model.LogoutRequest
import com.galrano.forwarder.service.ForwarderService
import com.galrano.forwarder.util.humanizeError
import com.galrano.forwarder.util.serverMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.Locale

class SettingsViewModel : ViewModel() {
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            val paired = app.prefs.paired.first()
            // The whole state is rebuilt from prefs; of the transient flags only unpaired is kept,
            // so the unpair signal outlives the reload that follows it.
            _state.value = SettingsUiState(
                email = app.prefs.userEmail.first(),
                name = app.prefs.userName.first(),
                tenantName = app.prefs.tenantName.first(),
                workspaceName = app.prefs.workspaceName.first(),
                plan = app.prefs.tenantPlan.first(),
                serverUrl = app.prefs.serverUrl.first(),
                paired = paired,
                senderEnabled = app.prefs.senderEnabled.first(),
                deviceId = app.prefs.deviceId.first(),
                deviceName = if (paired) "${Build.MANUFACTURER} ${Build.MODEL}" else null,
                locale = app.prefs.locale.first()
                    ?: if (Locale.getDefault().language == "ru") "ru" else "en",
                notifListenerEnabled = app.prefs.notifListenerEnabled.first(),
                unpaired = _state.value.unpaired,
            )
        }
    }

    /** Persist whether the notification listener is enabled and reflect it in the state. */
    fun setNotifListenerEnabled(value: Boolean) {
        viewModelScope.launch {
            ForwarderApp.instance.prefs.setNotifListenerEnabled(value)
            _state.value = _state.value.copy(notifListenerEnabled = value)
        }
    }

    /** Switch the app language: persist it, apply it as the per-app locale and
     *  reflect it in the state. */
    fun setLocale(tag: String) {
        viewModelScope.launch {
            ForwarderApp.instance.prefs.setLocale(tag)
            // The language is saved to prefs before it is applied as the per-app locale, so a
            // recreated activity already sees the new choice.
            AppCompatDelegate.setApplicationLocales(
                if (tag == "system") LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag),
            )
            _state.value = _state.value.copy(locale = tag)
        }
    }

    /** The global "enable forwarding" switch: turn it off to stop the service, on to start it
     *  when the device is paired. */
    fun setSenderEnabled(value: Boolean) {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            app.prefs.setSenderEnabled(value)
            val intent = Intent(app.applicationContext, ForwarderService::class.java)
            if (!value) {
                app.applicationContext.stopService(intent)
            } else if (app.prefs.paired.first()) {
                ForwarderService.start(app.applicationContext)
            } else {
                // When forwarding is switched on but the device is not paired, the service is
                // stopped rather than started, because it has no pairing to forward through.
                app.applicationContext.stopService(intent)
            }
            // The state is reloaded from prefs so that the switch and the paired flag match what
            // was actually stored.
            refresh()
        }
    }

    /** Post a local notification for the notification listener to forward. */
    fun sendNotificationTest() {
        val app = ForwarderApp.instance
        val notification = NotificationCompat.Builder(app, "forwarder_service")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(app.getString(R.string.settings_notif_test_title))
            .setContentText(app.getString(R.string.settings_notif_test_text))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(app).notify(TEST_NOTIF_ID, notification)
    }

    /** Delete the account on the server, then sign out locally. [onFailed] gets a user-facing
     *  message and the user stays signed in if the server refuses or can't be reached. */
    fun deleteAccount(onFailed: (String) -> Unit) {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            try {
                if (!app.api.viewer().deleteMe().success) {
                    onFailed(app.getString(R.string.settings_delete_failed)); return@launch
                }
            } catch (e: HttpException) {
                // The server's own error text is shown when the response carries one. Otherwise
                // the generic failure string is used.
                onFailed(e.serverMessage() ?: app.getString(R.string.settings_delete_failed)); return@launch
            } catch (e: Exception) {
                onFailed(e.humanizeError(R.string.settings_delete_failed)); return@launch
            }
            // Local sign-out runs only after the server confirmed the deletion. Every failure path
            // above returns before this point.
            logout()
        }
    }

    fun logout() {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            app.applicationContext.stopService(Intent(app.applicationContext, ForwarderService::class.java))
            val refreshToken = app.prefs.refreshToken.first()
            // A stored refresh token is sent to this fallback host when no server URL was saved,
            // since logout needs some base to call.
            val base = app.prefs.serverUrl.first() ?: "https://server.example"
            // Best-effort server-side logout; ignore failures (offline is fine).
            if (!refreshToken.isNullOrEmpty()) {
                // Logout goes through viewerFor(base) with the saved URL, so it reaches the server
                // the token was issued by. A failure here never blocks the local sign-out that
                // follows.
                try { app.api.viewerFor(base).logout(LogoutRequest(refreshToken)) } catch (_: Exception) {}
            }
            // Local credentials are cleared even when the server call failed, so signing out
            // always succeeds on the device.
            app.prefs.clearPairing()
            app.prefs.clearLogin()
            // Mark the session as ended.
            _state.value = _state.value.copy(email = null, paired = false, loggedOut = true)
        }
    }

    fun unpair() {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            app.prefs.clearPairing()
            app.applicationContext.stopService(Intent(app.applicationContext, ForwarderService::class.java))
            _state.value = _state.value.copy(unpaired = true)
            // The refresh() that follows keeps unpaired = true and reloads paired from prefs.
            refresh()
        }
    }

    /** Clear the pairing and stop the running service, then hand off to [onReady]. */
    fun reconnect(onReady: () -> Unit) {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            app.prefs.clearPairing()
            app.applicationContext.stopService(Intent(app.applicationContext, ForwarderService::class.java))
            _state.value = _state.value.copy(unpaired = true, paired = false)
            // onReady runs after the pairing is cleared and the service is stopped, so the caller
            // starts from an unpaired device.
            onReady()
        }
    }

    companion object {
        private const val TEST_NOTIF_ID = 2001
        val Factory: ViewModelProvider.Factory = viewModelFactory { initializer { SettingsViewModel() } }
    }
}
