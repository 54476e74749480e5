/*
 * Builds the dashboard screen from one state flow exposed by MainViewModel, laying out counters, a
 * forwarding on/off card, a daily sparkline, a SIM list and a details section in one scrolling
 * column. Data flows one way: the model's state drives every widget, and taps either call back
 * into the model (refresh, toggling the sender) or leave through the navigation lambdas passed in.
 * A refresh is requested at first composition, through OnResume and from the toolbar button. When
 * the state reports unpaired, control goes back to the caller through onUnpair. InfoRow and
 * formatTime serve the details section.
 */
package com.galrano.forwarder.ui.screens.main

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.components.OnResume
import com.galrano.forwarder.ui.components.SparklineCard
import com.galrano.forwarder.ui.components.StatCard
import com.galrano.forwarder.ui.components.SurfaceCard
import com.galrano.forwarder.ui.theme.accentGreen
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.accentOrange
import com.galrano.forwarder.ui.theme.accentRed
import com.galrano.forwarder.ui.theme.onSurfaceMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every navigation callback except onUnpair defaults to a no-op, so callers supply only what they
 * route. The model comes from viewModel with MainViewModel.Factory, so recompositions reuse the
 * same instance held by the surrounding ViewModelStoreOwner.
 */
@Composable
fun MainScreen(
    onUnpair: () -> Unit,
    onSentClick: () -> Unit = {},
    onFailedClick: () -> Unit = {},
    onQueuedClick: () -> Unit = {},
    onChartClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    model: MainViewModel = viewModel(factory = MainViewModel.Factory)
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // field read from the delegated state below recomposes this screen when a new state arrives.
    val state by model.state.collectAsStateWithLifecycle()
    // The context is needed because formatTime resolves its strings with getString outside the
    // stringResource calls.
    val context = LocalContext.current

    // Keyed on unpaired, the effect restarts only when the flag changes; the first run with false
    // does nothing, and the switch to true calls onUnpair.
    LaunchedEffect(state.unpaired) { if (state.unpaired) onUnpair() }
    // The Unit key runs this refresh once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.refresh() }
    // Requests another refresh each time OnResume fires, so values changed while the screen was in
    // the background are reloaded.
    OnResume { model.refresh() }

    // verticalScroll comes before padding, so the 16dp inset sits inside the scrolled content and
    // moves with it; spacedBy puts 16dp between each top-level block.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width left after the refresh icon, pushing the icon
            // to the end of the row.
            Text(
                stringResource(R.string.tab_dashboard),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { model.refresh() }) {
                Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.pairing_refresh))
            }
        }

        // Two weighted tiles per row split the width equally, and Top alignment keeps their top
        // edges level if one grows taller.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard(
                stringResource(R.string.main_stat_sent), state.totalSent.toString(),
                Icons.Outlined.CheckCircle, accentGreen, Modifier.weight(1f), onSentClick
            )
            // The failed tile uses the red accent only when totalFailed is above zero; with zero
            // it uses the muted colour.
            StatCard(
                stringResource(R.string.main_stat_failed), state.totalFailed.toString(),
                Icons.Outlined.ErrorOutline,
                if (state.totalFailed > 0) accentRed else onSurfaceMuted,
                Modifier.weight(1f), onFailedClick
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard(
                stringResource(R.string.main_stat_queued), state.queueSize.toString(),
                Icons.Outlined.Bolt, accentOrange, Modifier.weight(1f), onQueuedClick
            )
            // The weekly figure is the sum of byDay, for example [3, 0, 5, 2, 0, 1, 4] shows 15.
            // Its length is not checked here, so the total covers however many days the model
            // supplies.
            StatCard(
                stringResource(R.string.ios_stat_week), state.byDay.sum().toString(),
                Icons.Outlined.Timeline, accentIndigo, Modifier.weight(1f), onChartClick
            )
        }

        // The toggle passes the inverse of the enabled value read in this composition; the card
        // changes only after the model emits a new state.
        ForwarderStatusCard(state.enabled) { model.setSenderEnabled(!state.enabled) }

        // An empty series hides the chart completely, while the weekly tile above still shows 0.
        if (state.byDay.isNotEmpty()) {
            // clip comes before clickable, so the touch ripple is bounded by the 14dp rounded
            // corners.
            SparklineCard(
                title = stringResource(R.string.main_chart_title),
                subtitle = stringResource(R.string.main_chart_subtitle),
                data = state.byDay,
                labels = state.byDayLabels,
                accent = accentIndigo,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = onChartClick)
            )
        }

        SurfaceCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier
                    .padding(20.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    stringResource(R.string.main_sim_title),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // With no SIM entries, one placeholder line replaces the whole list.
                if (state.sims.isEmpty()) {
                    Text(
                        stringResource(R.string.main_no_sim),
                        color = onSurfaceMuted,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 6.dp)
                    )
                } else {
                    state.sims.forEach { sim ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // A blank carrier name falls back to the main_sim_unknown string.
                                Text(sim.carrierName.ifBlank { stringResource(R.string.main_sim_unknown) })
                                // slot is zero-based, so slot 0 is shown as SIM 1.
                                Text(
                                    "SIM ${sim.slot + 1}",
                                    color = onSurfaceMuted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // A blank number shows a dash; maxLines = 1 with no overflow setting
                            // cuts a long number off rather than wrapping it.
                            Text(
                                sim.phoneNumber.ifBlank { "—" },
                                fontWeight = FontWeight.Medium,
                                maxLines = 1
                            )
                        }
                    }
                }

                Text(
                    stringResource(R.string.main_info_title),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The Android release string is read straight from Build, not from the model
                // state.
                InfoRow(stringResource(R.string.main_android_version), Build.VERSION.RELEASE)
                // A null lastSentAt shows the main_never string; otherwise formatTime picks a
                // relative or absolute form.
                InfoRow(stringResource(R.string.main_last_sent), state.lastSentAt?.let { formatTime(context, it) } ?: stringResource(R.string.main_never))
                InfoRow(stringResource(R.string.main_last_failed), state.lastFailureMs?.let { formatTime(context, it) } ?: stringResource(R.string.main_never))
                // The reason row appears only when a reason exists, so this section shows three or
                // four rows.
                state.lastFailureReason?.let { InfoRow(stringResource(R.string.main_last_failed_reason), it) }

                OutlinedButton(
                    onClick = onSettingsClick,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // The icon has no contentDescription because the text beside it already labels
                    // the button.
                    Icon(Icons.Outlined.Settings, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.notif_settings_title))
                }
            }
        }
    }
}

/**
 * Large status badge with a pause/activate button. enabled picks the colour, icon, texts and button
 * label together, so they always agree.
 */
@Composable
private fun ForwarderStatusCard(enabled: Boolean, onToggle: () -> Unit) {
    SurfaceCard(Modifier.fillMaxWidth(), cornerRadius = 14.dp) {
        Column(
            Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val tint = if (enabled) accentGreen else accentOrange
            // The disc uses the same tint at 15% alpha, so the full-strength icon stands out on a
            // pale circle of the same hue.
            Box(
                Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (enabled) Icons.Outlined.CheckCircle else Icons.Outlined.PauseCircle,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = tint
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(if (enabled) R.string.main_status_active else R.string.main_status_paused),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(if (enabled) R.string.main_status_active_desc else R.string.main_status_paused_desc),
                color = onSurfaceMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(18.dp))
            // fillMaxWidth(0.6f) makes the button 60% of the card's inner width, and the column's
            // horizontal alignment centres it.
            Button(
                onClick = onToggle,
                shape = RoundedCornerShape(100.dp),
                modifier = Modifier.fillMaxWidth(0.6f).height(40.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentIndigo,
                    contentColor = Color.White
                )
            ) {
                Text(
                    stringResource(if (enabled) R.string.main_pause else R.string.main_activate),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Label and value share one line: the label takes the remaining width through weight, and the
 * value keeps its natural width and is ellipsized when too long, as with a lengthy failure reason.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = onSurfaceMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(
            value,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Picks the unit by age using integer division, which truncates: a diff of 90_000 ms gives 1
 * minute, 7_200_000 ms gives 2 hours, and 59_999 ms reads as 59 seconds. At 24 hours or more it
 * switches to an absolute day.month hour:minute form in the default locale, which carries no year.
 */
private fun formatTime(ctx: Context, ms: Long): String {
    val now = System.currentTimeMillis()
    val diff = now - ms
    return when {
        // Each branch passes the truncated count as the format argument of a plural-free string
        // resource, resolved through the supplied context.
        diff < 60_000L -> ctx.getString(R.string.time_seconds_ago, (diff / 1000).toInt())
        diff < 3_600_000L -> ctx.getString(R.string.time_minutes_ago, (diff / 60_000).toInt())
        diff < 24 * 3_600_000L -> ctx.getString(R.string.time_hours_ago, (diff / 3_600_000).toInt())
        else -> SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(ms))
    }
}
