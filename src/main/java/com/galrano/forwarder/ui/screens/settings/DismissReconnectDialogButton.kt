/*
 * Dismiss button for the reconnect dialog that only hides it by setting the caller's shared flag
 * to false.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

@Composable
private fun DismissReconnectDialogButton(showReconnectDialog: MutableState<Boolean>) {
    // The caller owns this MutableState, so writing false here makes the caller recompose without
    // the dialog.
    TextButton(onClick = { showReconnectDialog.value = false }) {
        Text(text = stringResource(R.string.settings_reconnect_dialog_dismiss))
    }
}
