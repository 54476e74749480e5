/*
 * Wraps a preferences stream so that collectors receive the stored workspace id, or null, each
 * time a new snapshot arrives upstream.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkspaceIdFlow(private val flow: Flow<Preferences>,
                       private val store: PrefsStore) : Flow<Int?> {
  override suspend fun collect(collector: FlowCollector<Int?>) {
    flow.collect(WorkspaceIdFlowCollector(collector, store))
  }
}
