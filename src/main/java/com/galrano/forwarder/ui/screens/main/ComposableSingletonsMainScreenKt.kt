/*
 * Holds a single composable lambda for the main screen's refresh icon, so one instance is reused
 * wherever it appears.
 */
package com.galrano.forwarder.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.R

/**
 * The icon's content description comes from a string resource, so screen readers announce a
 * localized label.
 */
internal object ComposableSingletonsMainScreenKt {

    // Refresh icon.
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = stringResource(R.string.action_refresh)
        )
    }
}
