/*
 * Confirm button for the reconnect dialog: it hides the dialog through the shared flag, then asks
 * the view model to reconnect and passes onPairRequested through.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

@Composable
private fun ReconnectConfirmButton(
    vm: SettingsViewModel,
    onPairRequested: () -> Unit,
    showReconnectDialog: MutableState<Boolean>,
) {
    // Within one click, the flag is cleared first and reconnect is called second.
    TextButton(onClick = {
        showReconnectDialog.value = false
        vm.reconnect(onPairRequested)
    }) {
        Text(text = stringResource(R.string.settings_reconnect_dialog_confirm))
    }
}
