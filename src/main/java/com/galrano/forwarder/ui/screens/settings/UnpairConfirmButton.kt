/*
 * Confirm button for the unpair dialog: it hides the dialog through the shared flag, then calls
 * the view model's unpair.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

@Composable
private fun UnpairConfirmButton(vm: SettingsViewModel, showUnpairDialog: MutableState<Boolean>) {
    // Within one click, the flag is cleared first and unpair is called second.
    TextButton(onClick = {
        showUnpairDialog.value = false
        vm.unpair()
    }) {
        // Only this label sets a color, the error color from the current MaterialTheme; the other
        // dialog buttons here leave their text at the default.
        Text(
            text = stringResource(R.string.settings_unpair_dialog_confirm),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
