package com.galrano.forwarder.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrano.forwarder.R
import com.galrano.forwarder.model.Message
import com.galrano.forwarder.ui.components.ErrorRetry
import com.galrano.forwarder.ui.components.SparklineCard
import com.galrano.forwarder.ui.components.SurfaceCard
import com.galrano.forwarder.ui.theme.accentIndigo
import com.galrano.forwarder.ui.theme.fieldSurface
import com.galrano.forwarder.ui.theme.onSurfaceMuted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Message list of the account: search with history, sort, type and device filters, the week chart
 * and the paged list.
 */
@Composable
fun MessagesScreen(
    modifier: Modifier = Modifier,
    model: MessagesViewModel = viewModel(factory = MessagesViewModel.Factory),
) {
    val state by model.state.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    // The field keeps its own text so typing never waits for the state to come back.
    var text by rememberSaveable { mutableStateOf(state.query) }
    var searchFocused by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    fun search(q: String) {
        text = q
        model.commitQuery(q)
        focusManager.clearFocus()
    }

    // The type filter narrows the loaded items only; the server knows nothing of it.
    val shown = remember(state.items, state.typeFilter) {
        when (state.typeFilter) {
            TypeFilter.ALL -> state.items
            TypeFilter.SMS -> state.items.filter { it.type == "sms" }
            TypeFilter.PUSH -> state.items.filter { it.type == "push" }
        }
    }

    // The next page is asked for once the last rows come into view, and again after each page
    // while they stay in view (a narrow type filter may leave few rows on screen).
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount to (info.totalItemsCount > 0 && last >= info.totalItemsCount - 3)
        }
            .distinctUntilChanged()
            .filter { it.second }
            .collect { model.loadMore() }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.messages_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { model.refresh() }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.action_refresh))
                }
            }

            SearchField(
                value = text,
                onValueChange = {
                    text = it
                    model.setQuery(it)
                },
                onSearch = { search(text) },
                onClear = {
                    text = ""
                    model.commitQuery("")
                },
                modifier = Modifier.onFocusChanged { searchFocused = it.isFocused },
            )

            if (searchFocused && text.isBlank() && state.searchHistory.isNotEmpty()) {
                SearchHistory(
                    entries = state.searchHistory,
                    onPick = { search(it) },
                    onRemove = { model.removeSearchEntry(it) },
                    onClearAll = { model.clearSearchHistory() },
                )
            }

            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TypeFilter.entries.forEach { f ->
                    FilterChip(
                        selected = state.typeFilter == f,
                        onClick = { model.setTypeFilter(f) },
                        label = {
                            Text(
                                stringResource(
                                    when (f) {
                                        TypeFilter.ALL -> R.string.messages_filter_all
                                        TypeFilter.SMS -> R.string.messages_filter_sms
                                        TypeFilter.PUSH -> R.string.messages_filter_push
                                    }
                                )
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = accentIndigo.copy(alpha = 0.2f),
                            selectedLabelColor = accentIndigo,
                        ),
                    )
                }
                MenuChip(
                    label = stringResource(sortLabel(state.sort)),
                    icon = Icons.Outlined.SwapVert,
                    options = SortOrder.entries.map { it to stringResource(sortLabel(it)) },
                    selected = state.sort,
                    onSelect = { model.setSort(it) },
                )
                if (state.availableDevices.isNotEmpty()) {
                    val all = stringResource(R.string.messages_all_devices)
                    MenuChip(
                        label = state.deviceFilter?.label ?: all,
                        icon = Icons.Outlined.Smartphone,
                        options = listOf<DeviceOption?>(null).plus(state.availableDevices)
                            .map { it to (it?.label ?: all) },
                        selected = state.deviceFilter,
                        onSelect = { model.setDeviceFilter(it) },
                    )
                }
            }
        }

        if (state.refreshing) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                color = accentIndigo,
            )
        }

        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (state.byDay.isNotEmpty()) {
                item(key = "chart") {
                    SparklineCard(
                        title = stringResource(R.string.messages_week_title),
                        subtitle = stringResource(R.string.messages_week_subtitle, state.byDay.sum()),
                        data = state.byDay,
                        labels = state.byDayLabels,
                        accent = accentIndigo,
                    )
                }
            }

            // A failed append shows its own retry row at the end instead.
            val error = state.error
            if (error != null && !state.loadMoreFailed) {
                item(key = "error") {
                    ErrorRetry(error, { model.refresh() }, Modifier.padding(vertical = 12.dp))
                }
            }

            when {
                state.loading -> item(key = "loading") {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = accentIndigo)
                    }
                }
                shown.isEmpty() && error == null -> item(key = "empty") {
                    EmptyState(searching = state.query.isNotBlank())
                }
            }

            items(shown, key = { "${it.type}-${it.id}" }) { MessageRow(it) }

            when {
                state.loadingMore -> item(key = "more") {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = accentIndigo)
                    }
                }
                state.loadMoreFailed -> item(key = "retry") {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.messages_load_more_failed),
                            color = onSurfaceMuted,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { model.loadMore() }) {
                            Text(stringResource(R.string.common_retry), color = accentIndigo)
                        }
                    }
                }
            }
        }
    }
}

private fun sortLabel(order: SortOrder): Int = when (order) {
    SortOrder.NEWEST -> R.string.messages_sort_newest
    SortOrder.OLDEST -> R.string.messages_sort_oldest
}

@Composable
private fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(fieldSurface)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, contentDescription = null, tint = onSurfaceMuted, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.weight(1f).padding(vertical = 14.dp),
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(accentIndigo),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    Text(
                        stringResource(R.string.messages_search_hint),
                        color = onSurfaceMuted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                inner()
            },
        )
        if (value.isNotEmpty()) {
            IconButton(onClick = onClear) {
                Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.messages_search_clear), tint = onSurfaceMuted)
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
    }
}

@Composable
private fun SearchHistory(
    entries: List<String>,
    onPick: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClearAll: () -> Unit,
) {
    SurfaceCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.messages_history_title),
                color = onSurfaceMuted,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClearAll) {
                Text(stringResource(R.string.messages_history_clear), color = accentIndigo)
            }
        }
        entries.forEach { q ->
            Row(
                Modifier.fillMaxWidth().clickable { onPick(q) }.padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.History, contentDescription = null, tint = onSurfaceMuted, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(12.dp))
                Text(q, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                IconButton(onClick = { onRemove(q) }) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.messages_history_remove),
                        tint = onSurfaceMuted,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

/** A chip showing the current choice; tapping it opens the list of choices. */
@Composable
private fun <T> MenuChip(
    label: String,
    icon: ImageVector,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        AssistChip(
            onClick = { expanded = true },
            label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
            trailingIcon = { Icon(Icons.Outlined.ArrowDropDown, contentDescription = null, modifier = Modifier.size(18.dp)) },
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        expanded = false
                        onSelect(value)
                    },
                    trailingIcon = if (value == selected) {
                        { Icon(Icons.Outlined.Check, contentDescription = null, tint = accentIndigo) }
                    } else null,
                )
            }
        }
    }
}

@Composable
private fun MessageRow(message: Message) {
    SurfaceCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.Top) {
            SourceBadge(message)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        message.sender ?: message.sourceApp ?: stringResource(R.string.messages_unknown_sender),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(formatTime(message.timestamp), color = onSurfaceMuted, style = MaterialTheme.typography.bodySmall)
                }
                message.content?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 6, overflow = TextOverflow.Ellipsis)
                }
                (message.deviceName ?: message.deviceId)?.let {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Smartphone, contentDescription = null, tint = onSurfaceMuted, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(it, color = onSurfaceMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyState(searching: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            if (searching) Icons.Outlined.SearchOff else Icons.Outlined.Inbox,
            contentDescription = null,
            tint = onSurfaceMuted,
            modifier = Modifier.size(48.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(if (searching) R.string.messages_empty_search else R.string.messages_empty),
            color = onSurfaceMuted,
            textAlign = TextAlign.Center,
        )
    }
}

/** Time of day for today's messages, the date too for older ones. */
private fun formatTime(ms: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = ms }
    val now = Calendar.getInstance()
    val today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    val pattern = if (today) "HH:mm" else "dd.MM.yy HH:mm"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
}
