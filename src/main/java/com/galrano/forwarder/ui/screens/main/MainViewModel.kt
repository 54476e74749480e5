/*
 * Holds the main screen's state as a MainUiState in a StateFlow, built from stored preferences,
 * the send queue, the active SIMs and weekly stats. refresh() builds a new snapshot, publishes it,
 * then may add the weekly chart data and a workspace name synced from the server.
 * setSenderEnabled() and unpair() save their change, start or stop ForwarderService, and then
 * update the state.
 */
package com.galrano.forwarder.ui.screens.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.service.ForwarderService
import com.galrano.forwarder.util.loadWeekStats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class MainViewModel : ViewModel() {

    /**
     * Only this class writes the state; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            // The last failure is read once, so its time and its error come from the same record.
            val lastFailure = withContext(Dispatchers.IO) { app.queue.lastFailure() }
            // byDay and byDayLabels are carried over from the current state, so the chart keeps
            // its data until loadByDay replaces it; a null totalSent shows as 0.
            val snapshot = MainUiState(
                serverUrl = app.prefs.serverUrl.first(),
                deviceId = app.prefs.deviceId.first(),
                apiKeyId = app.prefs.apiKeyId.first(),
                workspaceName = app.prefs.workspaceName.first(),
                enabled = app.prefs.senderEnabled.first(),
                totalSent = app.prefs.totalSent.first() ?: 0,
                totalFailed = withContext(Dispatchers.IO) { app.queue.failedCount() },
                queueSize = withContext(Dispatchers.IO) { app.queue.count() },
                lastSentAt = app.prefs.lastSentAt.first(),
                lastFailureMs = lastFailure?.failedAt,
                lastFailureReason = lastFailure?.lastError,
                sims = activeSims(app),
                byDay = _state.value.byDay,
                byDayLabels = _state.value.byDayLabels
            )
            _state.value = snapshot
            // Weekly stats load only when a non-empty jwt is stored, in a separate coroutine that
            // does not hold up the steps below.
            if (!app.prefs.jwt.first().isNullOrEmpty()) {
                loadByDay()
            }
            if (!app.prefs.paired.first()) return@launch
            // A null result leaves the workspace name that was read from preferences.
            val ws = app.api.syncWorkspaceFromKey()
            if (ws != null) {
                _state.value = _state.value.copy(workspaceName = ws.name)
            }
        }
    }

    /**
     * Returns an empty list without READ_PHONE_STATE or a SubscriptionManager. SIMs are sorted by
     * slot, so slots 1 and 0 list as 0, then 1. A null carrier or number becomes an empty string.
     */
    private fun activeSims(ctx: Context): List<SimInfo> {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }
        val sm = ctx.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        return sm.activeSubscriptionInfoList.orEmpty()
            .sortedBy { it.simSlotIndex }
            .map { SimInfo(it.simSlotIndex, it.carrierName?.toString().orEmpty(), it.number.orEmpty()) }
    }

    private fun loadByDay() {
        viewModelScope.launch {
            // If there are no stats, the existing chart values stay.
            val stats = loadWeekStats() ?: return@launch
            _state.value = _state.value.copy(
                byDay = stats.first,
                byDayLabels = stats.second
            )
        }
    }

    fun setSenderEnabled(value: Boolean) {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            app.prefs.setSenderEnabled(value)
            val ctx = app.applicationContext
            val intent = Intent(ctx, ForwarderService::class.java)
            // Disabling always stops the service. Enabling starts it only when paired; otherwise
            // the preference is just saved.
            if (!value) {
                ctx.stopService(intent)
            } else if (app.prefs.paired.first()) {
                ForwarderService.start(ctx)
            }
            // Refreshing here shows the saved flag and the current queue counts.
            refresh()
        }
    }

    fun unpair() {
        viewModelScope.launch {
            val app = ForwarderApp.instance
            app.prefs.clearPairing()
            val ctx = app.applicationContext
            ctx.stopService(Intent(ctx, ForwarderService::class.java))
            _state.value = _state.value.copy(unpaired = true)
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { MainViewModel() }
        }
    }
}
