/*
 * Immutable snapshot of the messages screen: loaded items and total, separate flags for first
 * load, paging, paging failure and refresh, an error text, per-day counts and labels, and the
 * current search, sort and filters.
 */
package com.galrano.forwarder.ui.screens.messages

import com.galrano.forwarder.model.Message

data class MessagesUiState(
    val items: List<Message> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val loadMoreFailed: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val byDay: List<Int> = emptyList(),
    val byDayLabels: List<String> = emptyList(),
    val query: String = "",
    val sort: SortOrder = SortOrder.NEWEST,
    val typeFilter: TypeFilter = TypeFilter.ALL,
    val deviceFilter: DeviceOption? = null,
    val availableDevices: List<DeviceOption> = emptyList(),
    val searchHistory: List<String> = emptyList(),
)
