package com.galrano.forwarder.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

@Composable
private fun ReconnectDialogBody(state: State<SettingsUiState>) {
    // Falls back to a generic body when the workspace name is unknown.
    val name = state.value.workspaceName
    // A null workspace name selects the string without a format argument, so no placeholder is
    // filled with null.
    val body = if (name != null) {
        stringResource(R.string.settings_reconnect_dialog_body, name)
    } else {
        stringResource(R.string.settings_reconnect_dialog_body_unknown)
    }
    Text(body)
}
