/*
 * Reads KEY_WORKSPACE_ID from every incoming snapshot and passes it on unchanged; no default is
 * applied, so an unset key yields null.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkspaceIdFlowCollector(private val collector: FlowCollector<Int?>,
                                private val store: PrefsStore) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[store.KEY_WORKSPACE_ID])
  }
}
