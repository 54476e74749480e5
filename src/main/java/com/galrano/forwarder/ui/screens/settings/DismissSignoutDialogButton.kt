/*
 * Dismiss button for the sign-out dialog that only hides it by setting the caller's shared flag to
 * false.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

@Composable
private fun DismissSignoutDialogButton(showSignoutDialog: MutableState<Boolean>) {
    // The caller owns this MutableState, so writing false here makes the caller recompose without
    // the dialog.
    TextButton(onClick = { showSignoutDialog.value = false }) {
        Text(text = stringResource(R.string.settings_signout_dialog_dismiss))
    }
}
