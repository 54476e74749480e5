package com.galrano.forwarder.ui.screens.devices

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.R
import com.galrano.forwarder.model.Device
import com.galrano.forwarder.ui.components.ErrorRetry
import com.galrano.forwarder.ui.components.HairlineDivider
import com.galrano.forwarder.ui.components.OnResume
import com.galrano.forwarder.ui.components.SurfaceCard
import com.galrano.forwarder.ui.theme.accentGreen
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.onSurfaceMuted

/** The account's devices, online ones marked, with the way to pair another one. */
@Composable
fun DevicesScreen(
    onAddDevice: () -> Unit,
    modifier: Modifier = Modifier,
    model: DevicesViewModel = viewModel(factory = DevicesViewModel.Factory),
) {
    val s by model.state.collectAsStateWithLifecycle()

    // Also runs on entering composition, so coming back from AddDeviceScreen shows the new device.
    OnResume { model.refresh() }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.devices_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                if (s.devices.isNotEmpty()) {
                    Text(
                        stringResource(R.string.devices_online_count, s.devices.count { it.online }, s.devices.size),
                        color = onSurfaceMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            IconButton(onClick = { model.refresh() }, content = ComposableSingletonsDevicesScreenKt.refreshIcon)
            IconButton(onClick = onAddDevice, content = ComposableSingletonsDevicesScreenKt.addIcon)
        }

        if (s.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = accentIndigo)

        s.error?.let { error -> ErrorRetry(error, { model.refresh() }) }

        when {
            s.loading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accentIndigo)
            }
            s.devices.isEmpty() -> if (s.error == null) {
                Text(
                    stringResource(R.string.devices_empty),
                    color = onSurfaceMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                )
            }
            else -> SurfaceCard(Modifier.fillMaxWidth()) {
                s.devices.forEachIndexed { i, d ->
                    if (i > 0) HairlineDivider()
                    DeviceRow(d)
                }
            }
        }

        Button(
            onClick = onAddDevice,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accentIndigo, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().height(50.dp),
            content = ComposableSingletonsDevicesScreenKt.addDeviceButtonContent,
        )
    }
}

@Composable
private fun DeviceRow(d: Device) {
    val tint = if (d.online) accentGreen else onSurfaceMuted
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(tint.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Smartphone, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                d.deviceName ?: d.deviceModel ?: d.deviceId,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val details = listOfNotNull(
                d.deviceModel,
                d.androidVersion?.let { "Android $it" },
                d.appVersion?.let { "v$it" },
            ).joinToString(" · ")
            if (details.isNotEmpty()) {
                Text(details, color = onSurfaceMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            if (!d.online) {
                d.lastSeen?.let {
                    Text(
                        stringResource(
                            R.string.devices_last_seen,
                            DateUtils.getRelativeTimeSpanString(it).toString(),
                        ),
                        color = onSurfaceMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(tint))
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(if (d.online) R.string.devices_online else R.string.devices_offline),
                color = tint,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
