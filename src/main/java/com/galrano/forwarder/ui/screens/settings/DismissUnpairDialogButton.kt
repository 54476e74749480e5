/*
 * Dismiss button for the unpair dialog that only hides it by clearing the caller's shared flag.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

@Composable
private fun DismissUnpairDialogButton(showUnpairDialog: MutableState<Boolean>) {
    // The caller owns this MutableState, so writing false here makes the caller recompose without
    // the dialog.
    TextButton(onClick = { showUnpairDialog.value = false }) {
        Text(text = stringResource(R.string.settings_unpair_dialog_dismiss))
    }
}
