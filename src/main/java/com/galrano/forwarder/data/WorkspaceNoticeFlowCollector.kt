/*
 * Adapts a Boolean collector to Preferences snapshots, emitting the notice flag from each one.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class WorkspaceNoticeFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: PrefsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Clearing the flag removes the key, so a missing key reads as false.
        collector.emit(value[store.KEY_WORKSPACE_NOTICE_SHOWN] ?: false)
    }
}
