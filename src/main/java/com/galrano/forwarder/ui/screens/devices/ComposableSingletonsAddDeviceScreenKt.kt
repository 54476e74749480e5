/*
 * Holds four fixed composable lambdas that fill the controls of the add-device flow: a close icon,
 * a done label, a refresh-code row and a try-again label. None takes parameters or captures state,
 * so one instance can serve as a content slot wherever needed. Three are RowScope extensions, so
 * they can only be invoked from a Row-based slot such as a button's content.
 */
package com.galrano.forwarder.ui.screens.devices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.theme.accentIndigo

/**
 * Shared, non-capturing composable lambdas for AddDeviceScreen's controls; the screen writes its
 * own inline, so nothing refers to these.
 */
internal object ComposableSingletonsAddDeviceScreenKt {
    /**
     * The null contentDescription means the icon adds no accessibility label of its own.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = null)
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ios_pair_done), fontWeight = FontWeight.SemiBold)
    }

    /**
     * Icon and text both use accentIndigo, and the 6 dp spacer sets the gap between them within
     * the row.
     */
    internal val refreshCodeContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null, tint = accentIndigo)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.adddevice_expired_refresh), color = accentIndigo)
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ios_pair_try_again), color = accentIndigo)
    }
}
