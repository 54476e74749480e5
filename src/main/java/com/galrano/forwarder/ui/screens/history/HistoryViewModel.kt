/*
 * Reads failed, pending and sent items from the queue held by ForwarderApp.instance and publishes
 * them as one read-only StateFlow. Each action runs on the IO dispatcher, changes the queue, then
 * calls refresh so the state is rebuilt from a fresh read. The retry actions also schedule
 * SendSmsWorker before refreshing so that requeued items get sent.
 */
package com.galrano.forwarder.ui.screens.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.work.Operation
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.worker.SendSmsWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HistoryViewModel : ViewModel() {
    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()

    /**
     * Loads once on creation so observers get real lists without having to call refresh
     * themselves.
     */
    init { refresh() }

    /**
     * Replaces the whole state in one assignment. Each call launches its own coroutine, so when
     * refreshes overlap, whichever finishes last wins.
     */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val q = ForwarderApp.instance.queue
            _state.value = HistoryUiState(
                loading = false,
                failed = q.failedList(),
                pending = q.pendingList(),
                sent = q.sentList()
            )
        }
    }

    fun retryOne(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            ForwarderApp.instance.queue.retryOne(id)
            // The worker is scheduled only after the queue change has returned, so the work it
            // starts sees the retried item.
            scheduleWorker()
            refresh()
        }
    }

    fun retryAll() {
        viewModelScope.launch(Dispatchers.IO) {
            ForwarderApp.instance.queue.retryAll()
            scheduleWorker()
            refresh()
        }
    }

    fun deleteFailed(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            ForwarderApp.instance.queue.deleteFailed(id)
            refresh()
        }
    }

    fun clearFailed() {
        viewModelScope.launch(Dispatchers.IO) {
            ForwarderApp.instance.queue.clearFailed()
            refresh()
        }
    }

    /**
     * Returns the WorkManager Operation without awaiting its result.
     */
    private suspend fun scheduleWorker(): Operation = withContext(Dispatchers.Default) {
        SendSmsWorker.schedule(ForwarderApp.instance.applicationContext)
    }

    companion object {
        /**
         * Gives ViewModelProvider a way to build this no-argument view model; the queue is reached
         * through the app singleton rather than the constructor.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { HistoryViewModel() }
        }
    }
}
