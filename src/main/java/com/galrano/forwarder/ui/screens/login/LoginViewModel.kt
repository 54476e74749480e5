/*
 * Runs the login, signup and two-factor steps against a relay server and publishes their progress
 * as a single LoginUiState through a StateFlow. Each action ignores calls while a request is
 * loading and resets the state to loading. It builds a viewer endpoint from ForwarderApp's api and
 * turns the reply, or any exception, into an error text or a success. Success paths pass through
 * finishLogin, which fetches tenant details, saves the session in prefs and emits success.
 * submit2fa only works after login has stored a challenge token in the state and saved the server
 * URL in prefs.
 */
package com.galrano.forwarder.ui.screens.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.model.Login2faRequest
import com.galrano.forwarder.model.LoginData
import com.galrano.forwarder.model.LoginRequest
import com.galrano.forwarder.model.SignupRequest
import com.galrano.forwarder.util.humanizeError
import com.galrano.forwarder.util.serverMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel : ViewModel() {
    /**
     * The only writable copy of the UI state; every action replaces or copies it, and the screen
     * observes the read-only view below.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * first() suspends until prefs emits; a null URL falls back to the default relay host.
     */
    suspend fun currentServerUrl(): String =
        ForwarderApp.instance.prefs.serverUrl.first() ?: "https://relay-server.example"

    fun login(email: String, password: String, serverUrl: String) {
        // The loading flag blocks a second submission while a request is still in flight.
        if (_state.value.loading) return
        viewModelScope.launch {
            // Starting from a fresh state drops any earlier error, 2FA step or success flag.
            _state.value = LoginUiState(loading = true)
            val container = ForwarderApp.instance
            try {
                val target = serverUrl.ifBlank { "https://relay-server.example" }
                // The URL is saved before the request, so submit2fa later reads the same host even
                // if this call fails.
                container.prefs.setServerUrl(target)
                val ep = container.api.viewerFor(target)
                val r = ep.login(LoginRequest(email, password))
                // A reply marked requires2fa but with no challenge token falls through to the data
                // check below and ends as an error.
                if (r.success && r.requires2fa && !r.challengeToken.isNullOrEmpty()) {
                    // loading defaults to false here, so the screen switches to the code step with
                    // the token kept for submit2fa.
                    _state.value = LoginUiState(requires2fa = true, challengeToken = r.challengeToken)
                    return@launch
                }
                val data = r.data
                // For example, success=true with null data still shows the default login error.
                if (!r.success || data == null) {
                    _state.value = LoginUiState(
                        error = r.error?.message ?: container.getString(R.string.login_error_default),
                    )
                    return@launch
                }
                finishLogin(target, data)
            } catch (e: HttpException) {
                _state.value = LoginUiState(
                    error = when (e.code()) {
                        // 401 means wrong credentials; for other codes the server's message is
                        // preferred, else a generic text formatted with the code, e.g. 500.
                        401 -> container.getString(R.string.login_error_invalid)
                        else -> serverMessage(e) ?: container.getString(R.string.login_error_http, e.code())
                    },
                )
            } catch (e: Exception) {
                // Non-HTTP failures such as network errors get humanizeError's text, with the
                // connection error as fallback.
                _state.value = LoginUiState(
                    error = humanizeError(e, R.string.login_error_connection),
                )
            }
        }
    }

    fun signup(email: String, password: String, name: String, serverUrl: String) {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.value = LoginUiState(loading = true)
            val container = ForwarderApp.instance
            try {
                val target = serverUrl.ifBlank { "https://relay-server.example" }
                container.prefs.setServerUrl(target)
                val ep = container.api.viewerFor(target)
                // A blank name is sent as null rather than an empty string.
                val r = ep.signup(SignupRequest(email, password, name.ifBlank { null }))
                val data = r.data
                if (!r.success || data == null) {
                    _state.value = LoginUiState(
                        error = r.error?.message ?: container.getString(R.string.signup_error_default),
                    )
                    return@launch
                }
                finishLogin(target, data)
            } catch (e: HttpException) {
                _state.value = LoginUiState(
                    error = when (e.code()) {
                        // 409 is reported as an email that is already taken.
                        409 -> container.getString(R.string.signup_error_taken)
                        else -> serverMessage(e) ?: container.getString(R.string.login_error_http, e.code())
                    },
                )
            } catch (e: Exception) {
                _state.value = LoginUiState(
                    error = humanizeError(e, R.string.login_error_connection),
                )
            }
        }
    }

    /** Second step of the 2FA login: verify the entered code. */
    fun submit2fa(code: String) {
        // Without a challenge token there is no 2FA step in progress, so the call does nothing.
        val token = _state.value.challengeToken ?: return
        if (_state.value.loading) return
        viewModelScope.launch {
            // Copying keeps requires2fa and the token, so a wrong code leaves the user on the code
            // step to retry.
            _state.value = _state.value.copy(loading = true, error = null)
            val container = ForwarderApp.instance
            try {
                // Reuses the server URL that login stored before issuing the challenge.
                val target = container.prefs.serverUrl.first() ?: "https://relay-server.example"
                val ep = container.api.viewerFor(target)
                val r = ep.login2fa(Login2faRequest(token, code.trim()))
                val data = r.data
                if (!r.success || data == null) {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = r.error?.message ?: container.getString(R.string.login_2fa_invalid),
                    )
                    return@launch
                }
                finishLogin(target, data)
            } catch (e: HttpException) {
                val msg = serverMessage(e)
                // An "expired" server message resets the whole state, dropping the token and
                // returning to the password step; other errors keep the token.
                if (msg != null && msg.contains("expired", ignoreCase = true)) {
                    // Challenge gone → back to the password step.
                    _state.value = LoginUiState(error = msg)
                } else {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = when (e.code()) {
                            401 -> container.getString(R.string.login_2fa_invalid)
                            else -> msg ?: container.getString(R.string.login_error_http, e.code())
                        },
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = humanizeError(e, R.string.login_error_connection),
                )
            }
        }
    }

    /** Back from the 2FA step to plain credentials. */
    fun cancel2fa() {
        // Discards the challenge token, so a later submit2fa call is ignored.
        _state.value = LoginUiState()
    }

    /** Clears the current error, if any. */
    fun clearError() {
        // Skips the write when there is no error, so collectors see no extra emission.
        if (_state.value.error != null) _state.value = _state.value.copy(error = null)
    }

    /** Stores the login session and reads whether the device is already paired. */
    private suspend fun finishLogin(targetServer: String, data: LoginData) {
        val container = ForwarderApp.instance
        // Tenant name and plan stay null if the profile request below fails.
        var tenantName: String? = null
        var plan: String? = null
        try {
            // A second endpoint carrying the new token, so me() runs as the logged-in user.
            val authed = container.api.viewerFor(targetServer, data.token)
            val me = authed.me()
            tenantName = me.data?.tenant?.name
            plan = me.data?.tenant?.plan
        } catch (_: Exception) {
            // non-fatal
        }
        // The display name prefers displayName and falls back to displayNameCamel.
        container.prefs.saveLogin(
            jwt = data.token,
            email = data.user.email,
            name = data.user.displayName ?: data.user.displayNameCamel,
            tenantName = tenantName,
            plan = plan,
            refreshToken = data.refreshToken,
        )
        // Success replaces the state entirely and reports the paired flag currently stored in
        // prefs.
        _state.value = LoginUiState(
            success = true,
            alreadyPaired = container.prefs.paired.first(),
        )
    }

    companion object {
        /**
         * The factory needs no arguments because the view model takes its dependencies from
         * ForwarderApp.instance.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { LoginViewModel() }
        }
    }
}
