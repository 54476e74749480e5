/*
 * Calls onSignedOut when the current settings state has loggedOut set; otherwise it does nothing.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.runtime.State

private suspend fun checkLoggedOut(
    state: State<SettingsUiState>,
    onSignedOut: () -> Unit
) {
    if (state.value.loggedOut) {
        onSignedOut()
    }
}
