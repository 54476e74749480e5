/*
 * Renders a text button with a red label as a composable function object; clicking it clears the
 * shared dialog-visibility flag, then calls logout on the view model.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

/** Lambda for the confirm button inside the sign-out dialog. */
private class SignOutButtonContent(
    private val vm: SettingsViewModel,
    private val showSignoutDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is cleared before logout runs, so the dialog is hidden even if logout throws.
        TextButton(
            onClick = {
                showSignoutDialog.value = false
                vm.logout()
            },
            content = {
                Text(stringResource(R.string.settings_signout_confirm), color = Color(0xFFC0392B))
            },
        )
    }
}
