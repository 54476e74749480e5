/*
 * Holds three fixed composable lambdas for the devices screen: an add icon, a refresh icon and a
 * labelled add-device button row. They capture no state, and their strings come from
 * stringResource during composition, so the text follows the current locale.
 */
package com.galrano.forwarder.ui.screens.devices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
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
 * Shared, non-capturing composable lambdas used by DevicesScreen.
 */
internal object ComposableSingletonsDevicesScreenKt {
    /**
     * This icon appears without text beside it, so it carries the add-device title as its
     * accessibility description.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.adddevice_title), tint = accentIndigo)
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.action_refresh))
    }

    /**
     * The icon's description is null because the Text beside it reads the same title; the 8 dp
     * spacer sets the gap.
     */
    internal val addDeviceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.adddevice_title), fontWeight = FontWeight.SemiBold)
    }
}
