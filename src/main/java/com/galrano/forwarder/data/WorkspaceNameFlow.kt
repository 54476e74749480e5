/*
 * Projects the preferences stream onto the stored workspace name, creating a fresh
 * WorkspaceNameFlowCollector for every call to collect.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkspaceNameFlow(private val flow: Flow<Preferences>,
                         private val store: PrefsStore) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    flow.collect(WorkspaceNameFlowCollector(collector, store))
  }
}
