/*
 * Builds the About section of the settings screen: a version row, then privacy, terms and support
 * rows, with a hairline divider between each pair. The privacy and terms rows pass the shared
 * SettingsUiState holder to helpers that read its locale only when tapped, so a language change
 * picks the matching page without rebuilding the row. All three external rows open their target
 * through context.openUrl.
 */
package com.galrano.forwarder.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.galrano.forwarder.BuildConfig
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.components.ExternalRow
import com.galrano.forwarder.ui.components.HairlineDivider
import com.galrano.forwarder.ui.components.LabeledRow

@Composable fun AboutGroup(context: Context, state: State<SettingsUiState>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The build's version name is shown with its code in parentheses, for example name 2.3 and
        // code 41 give "2.3 (41)".
        LabeledRow(label = stringResource(R.string.ios_settings_about_version), value = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        HairlineDivider()
        // The click lambda is remembered against the context and the State object rather than its
        // value, so it survives recomposition and still sees the current locale.
        ExternalRow(stringResource(R.string.ios_settings_about_privacy), Icons.Outlined.LockOpen, remember(context, state) { { openPrivacy(context, state) } })
        HairlineDivider()
        ExternalRow(stringResource(R.string.ios_settings_about_terms), Icons.Outlined.Description, remember(context, state) { { openTerms(context, state) } })
        HairlineDivider()
        // Keyed on context alone because the support target reads no settings state.
        ExternalRow(stringResource(R.string.ios_settings_about_support), Icons.Outlined.Email, remember(context) { { context.openUrl("mailto:support@app-portal.example") } })
    }
}

// Any locale other than Russian falls back to the English page.
private fun openPrivacy(context: Context, state: State<SettingsUiState>) {
    val lang = if (state.value.locale == "ru") "ru" else "en"
    context.openUrl("https://app-portal.example/$lang/privacy.html")
}
/**
 * Uses the same Russian-or-English choice as openPrivacy and differs only in the page requested.
 */
private fun openTerms(context: Context, state: State<SettingsUiState>) {
    val lang = if (state.value.locale == "ru") "ru" else "en"
    context.openUrl("https://app-portal.example/$lang/terms.html")
}
