/*
 * Holds a single composable lambda for the 2FA step's back button label, drawn in the muted
 * surface color.
 */
package com.galrano.forwarder.ui.screens.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.theme.onSurfaceMuted

/**
 * As an object, its lambda is created once and shared by every caller.
 */
internal object ComposableSingletonsLoginScreenKt {

    // Label of the "back" button on the 2FA step.
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.login_2fa_back),
            color = onSurfaceMuted
        )
    }
}
