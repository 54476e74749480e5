package com.galrano.forwarder.ui.screens.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.galrano.forwarder.ui.components.IconRow
import com.galrano.forwarder.ui.theme.onSurfaceMuted

// Rows of the settings cards: icon, title, and the row's own control at the end.

@Composable
fun SettingToggleRow(icon: ImageVector, title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(12.dp))
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
fun SettingActionRow(icon: ImageVector, title: String, onClick: () -> Unit) = IconRow(icon, title, onClick)

@Composable
fun SettingInfoRow(icon: ImageVector, text: String) = IconRow(icon, text, iconTint = onSurfaceMuted)

@Composable
fun SettingNavRow(icon: ImageVector, title: String, onClick: () -> Unit) =
    IconRow(icon, title, onClick) { Icon(Icons.Default.ChevronRight, null, tint = onSurfaceMuted) }

/** Opens [url] in the app that handles it (browser, mail); without one the tap does nothing. */
fun Context.openUrl(url: String) {
    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) {}
}
