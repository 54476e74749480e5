package com.galrano.forwarder.ui.screens.history

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.R
import com.galrano.forwarder.ui.components.OnResume
import com.galrano.forwarder.ui.components.SurfaceCard
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.accentRed
import com.galrano.forwarder.ui.theme.onSurfaceMuted
import java.text.DateFormat
import java.util.Date

/**
 * One of the queue's lists, picked by [mode]. Failed items show their reason with retry and
 * delete; the failed list also offers retry all and clear.
 */
@Composable
fun HistoryScreen(mode: HistoryMode, onBack: () -> Unit) {
    val model: HistoryViewModel = viewModel(factory = HistoryViewModel.Factory)
    val s by model.state.collectAsStateWithLifecycle()

    BackHandler { onBack() }
    // The worker changes the lists in the background, so they are read again on each return.
    OnResume { model.refresh() }

    val empty = when (mode) {
        HistoryMode.SENT -> s.sent.isEmpty()
        HistoryMode.FAILED -> s.failed.isEmpty()
        HistoryMode.PENDING -> s.pending.isEmpty()
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.history_back))
            }
            Text(
                stringResource(
                    when (mode) {
                        HistoryMode.SENT -> R.string.history_title_sent
                        HistoryMode.FAILED -> R.string.history_title_failed
                        HistoryMode.PENDING -> R.string.history_title_pending
                    }
                ),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            if (mode == HistoryMode.FAILED && s.failed.isNotEmpty()) {
                TextButton(onClick = { model.retryAll() }) { Text(stringResource(R.string.history_retry_all)) }
                TextButton(onClick = { model.clearFailed() }) {
                    Text(stringResource(R.string.history_clear_failed), color = accentRed)
                }
            }
        }

        when {
            s.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            empty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(
                        when (mode) {
                            HistoryMode.SENT -> R.string.history_empty_sent
                            HistoryMode.FAILED -> R.string.history_empty_failed
                            HistoryMode.PENDING -> R.string.history_empty_pending
                        }
                    ),
                    color = onSurfaceMuted
                )
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (mode) {
                    HistoryMode.SENT -> items(s.sent, key = { it.id }) {
                        ItemCard(it.type, it.sender, it.sourceApp, it.content, it.timestamp)
                    }
                    HistoryMode.PENDING -> items(s.pending, key = { it.id }) {
                        ItemCard(it.type, it.sender, it.sourceApp, it.content, it.timestamp)
                    }
                    HistoryMode.FAILED -> items(s.failed, key = { it.id }) { item ->
                        ItemCard(item.type, item.sender, item.sourceApp, item.content, item.timestamp) {
                            item.lastError?.let {
                                Text(
                                    stringResource(R.string.history_reason, it),
                                    color = accentRed,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(top = 6.dp)
                                )
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                TextButton(onClick = { model.retryOne(item.id) }) {
                                    Text(stringResource(R.string.history_retry))
                                }
                                TextButton(onClick = { model.deleteFailed(item.id) }) {
                                    Text(stringResource(R.string.history_delete), color = accentRed)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A queued or sent item: sender (or the app, for a notification without title), time, text. */
@Composable
private fun ItemCard(
    type: String,
    sender: String?,
    sourceApp: String?,
    content: String?,
    timestamp: Long,
    footer: @Composable ColumnScope.() -> Unit = {}
) {
    SurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp).fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (type == "push") Icons.Outlined.Notifications else Icons.Outlined.Sms,
                    contentDescription = null,
                    tint = accentIndigo,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    sender ?: sourceApp ?: "—",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(timestamp)),
                    color = onSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (type == "push" && sender != null && sourceApp != null) {
                Text(sourceApp, color = onSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            }
            content?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            footer()
        }
    }
}
