/*
 * Builds the account section of the settings screen as four rows, each opening a page of the web
 * admin, with hairline dividers only between rows. Each target is a fixed path appended to
 * BuildConfig.WEB_ADMIN_BASE_URL. No UI state is passed in, so every click handler depends only on
 * the context.
 */
package com.galrano.forwarder.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.BuildConfig
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.components.ExternalRow
import com.galrano.forwarder.ui.components.HairlineDivider

@Composable fun AccountGroup(context: Context) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each handler is remembered against the context, so the same lambda is reused across
        // recompositions until the context changes.
        ExternalRow(stringResource(R.string.ios_settings_web_channels), Icons.Outlined.Send, remember(context) { { context.openUrl("${BuildConfig.WEB_ADMIN_BASE_URL}/channels") } })
        HairlineDivider()
        ExternalRow(stringResource(R.string.ios_settings_web_rules), Icons.Outlined.Tune, remember(context) { { context.openUrl("${BuildConfig.WEB_ADMIN_BASE_URL}/rules") } })
        HairlineDivider()
        ExternalRow(stringResource(R.string.ios_settings_web_billing), Icons.Outlined.CreditCard, remember(context) { { context.openUrl("${BuildConfig.WEB_ADMIN_BASE_URL}/billing") } })
        HairlineDivider()
        // As the last row, it has no divider after it.
        ExternalRow(stringResource(R.string.ios_settings_web_apikeys), Icons.Outlined.Key, remember(context) { { context.openUrl("${BuildConfig.WEB_ADMIN_BASE_URL}/api-keys") } })
    }
}
