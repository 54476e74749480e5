/*
 * Exposes the workspace-notice flag as a cold Flow<Boolean>: each collect wraps the downstream
 * collector in WorkspaceNoticeFlowCollector, so every snapshot yields exactly one Boolean.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Equivalent of `dataFlow.map { it[KEY_WORKSPACE_NOTICE_SHOWN] ?: false }`. */
internal class WorkspaceNoticeFlow(private val flow: Flow<Preferences>, private val store: PrefsStore) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(WorkspaceNoticeFlowCollector(collector, store))
    }
}
