/*
 * Holds the message screen's state in one StateFlow and updates it from user actions. Sort, device
 * and query changes each start a full reload, while loadMore appends the next page. Every load
 * runs through loadPage in pageJob, and a full reload cancels the job in flight first. Device
 * options and search history load on their own at init and merge into the same state by copy.
 */
package com.galrano.forwarder.ui.screens.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.util.humanizeError
import com.galrano.forwarder.util.loadWeekStats
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Message list: paging, sort, type/device filters, search with local
 * search history, and a week summary.
 * Sort, device filter and query are sent to the server; changing the type
 * filter does not reload.
 */
class MessagesViewModel : ViewModel() {

    /**
     * Every update copies the current value, so fields written by different coroutines stay
     * intact.
     */
    private val _state = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = _state.asStateFlow()

    /**
     * Sent as the limit; the next offset is the number of items already held, e.g. 50 after the
     * first page.
     */
    private val pageSize = 50
    private var pageJob: Job? = null
    /**
     * Pending search-as-you-type load; cancelled by each new keystroke and by commitQuery.
     */
    private var searchDebounce: Job? = null

    /**
     * The three loads run concurrently; refresh does not wait for devices or history.
     */
    init {
        loadDevices()
        observeSearchHistory()
        refresh()
    }

    private fun observeSearchHistory() {
        viewModelScope.launch {
            ForwarderApp.instance.prefs.searchHistory.collect { list ->
                _state.value = _state.value.copy(searchHistory = list)
            }
        }
    }

    private fun loadDevices() {
        viewModelScope.launch {
            try {
                val api = ForwarderApp.instance.api.viewer()
                val resp = api.listDevices()
                resp.workspace?.let {
                    ForwarderApp.instance.prefs.saveWorkspace(it.id, it.name)
                }
                // A device with no name is listed under its id.
                _state.value = _state.value.copy(
                    availableDevices = resp.devices.map { d ->
                        DeviceOption(d.deviceId, d.deviceName ?: d.deviceId)
                    },
                )
            } catch (_: Exception) {
                // The device list is optional; errors are ignored.
            }
        }
    }

    /** Full reload from the first page. */
    fun refresh() = loadPage(reset = true)

    /** Next page towards the end of the list; no-op while busy or exhausted. */
    fun loadMore() {
        val s = _state.value
        if (s.loadingMore || s.loading || s.refreshing) return
        // Stops once every reported row is held, e.g. 100 of 100; when the server reports 0, total
        // equals the item count, so paging ends.
        if (s.items.size >= s.total) return
        loadPage(reset = false)
    }

    /** Debounced search-as-you-type. */
    fun setQuery(q: String) {
        // An unchanged query does not restart the timer.
        if (_state.value.query == q) return
        _state.value = _state.value.copy(query = q)
        // Typing "abc" quickly cancels two pending jobs, so only one load runs 300 ms after the
        // last key.
        searchDebounce?.cancel()
        searchDebounce = viewModelScope.launch {
            delay(300)
            loadPage(reset = true)
        }
    }

    /** Immediate reload; also records a non-blank query in local history. */
    fun commitQuery(q: String) {
        // Cancelling the pending debounce keeps a committed query from loading twice.
        searchDebounce?.cancel()
        _state.value = _state.value.copy(query = q)
        viewModelScope.launch {
            if (q.isNotBlank()) ForwarderApp.instance.prefs.recordSearch(q)
            loadPage(reset = true)
        }
    }

    fun setSort(order: SortOrder) {
        if (_state.value.sort == order) return
        _state.value = _state.value.copy(sort = order)
        loadPage(reset = true)
    }

    fun setTypeFilter(filter: TypeFilter) {
        if (_state.value.typeFilter == filter) return
        _state.value = _state.value.copy(typeFilter = filter)
    }

    fun setDeviceFilter(option: DeviceOption?) {
        // Options are compared by id only, so the same device under another name, or null to null,
        // is not a change.
        if (_state.value.deviceFilter?.id == option?.id) return
        _state.value = _state.value.copy(deviceFilter = option)
        loadPage(reset = true)
    }

    fun removeSearchEntry(q: String) {
        viewModelScope.launch { ForwarderApp.instance.prefs.removeSearch(q) }
    }

    fun clearSearchHistory() {
        viewModelScope.launch { ForwarderApp.instance.prefs.clearSearchHistory() }
    }

    private fun loadPage(reset: Boolean) {
        // Only full reloads cancel; appends rely on loadMore's busy checks instead.
        if (reset) pageJob?.cancel()
        pageJob = viewModelScope.launch {
            try {
                // The snapshot is taken when the coroutine runs, so it carries the latest query,
                // sort and filter.
                val s = _state.value
                val offset = if (reset) 0 else s.items.size
                // An empty list gets the full loading indicator; a list with items keeps showing
                // and refreshes in the background.
                val resetting = reset && s.items.isEmpty()
                val background = reset && s.items.isNotEmpty()
                _state.value = s.copy(
                    loading = resetting,
                    loadingMore = !reset,
                    refreshing = background,
                    loadMoreFailed = false,
                    error = null,
                )
                val api = ForwarderApp.instance.api.viewer()
                val resp = api.listSms(
                    limit = pageSize,
                    offset = offset,
                    sort = if (s.sort == SortOrder.OLDEST) "oldest" else "newest",
                    deviceId = s.deviceFilter?.id,
                    search = s.query.ifBlank { null },
                )
                // Duplicates across pages, keyed by type and id, are dropped, and the first copy
                // is kept.
                val merged = (if (reset) resp.data else s.items + resp.data)
                    .distinctBy { "${it.type}-${it.id}" }
                // Reads the state again rather than s, so changes made during the request, such as
                // history, survive.
                _state.value = _state.value.copy(
                    items = merged,
                    total = resp.total.takeIf { it > 0 } ?: merged.size,
                    loading = false,
                    loadingMore = false,
                    refreshing = false,
                )
                // Week stats are reloaded on every full reload.
                if (reset) {
                    // A null result leaves the previous week stats in place.
                    loadWeekStats()?.let { (counts, labels) ->
                        _state.value = _state.value.copy(byDay = counts, byDayLabels = labels)
                    }
                }
                // Remember the query of a full reload in the search history.
                if (reset && s.query.trim().length >= 2) {
                    // Queries shorter than two characters after trimming, like "a", are not
                    // recorded.
                    ForwarderApp.instance.prefs.recordSearch(s.query.trim())
                }
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled load is never shown as an error.
                throw ce
            } catch (e: Exception) {
                // loadMoreFailed is set only when an append fails; a failed reload reports only
                // the error.
                _state.value = _state.value.copy(
                    loading = false,
                    loadingMore = false,
                    refreshing = false,
                    loadMoreFailed = !reset,
                    error = humanizeError(e, R.string.messages_load_error),
                )
            }
        }
    }


    companion object {
        /**
         * Lets callers obtain the view model through ViewModelProvider without constructor
         * arguments.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { MessagesViewModel() }
        }
    }
}
