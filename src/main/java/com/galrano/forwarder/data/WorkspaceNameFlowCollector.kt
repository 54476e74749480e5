/*
 * Emits the KEY_WORKSPACE_NAME string for each snapshot, or null if none is stored; repeated
 * identical values are not filtered here.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkspaceNameFlowCollector(private val collector: FlowCollector<String?>,
                                  private val store: PrefsStore) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[store.KEY_WORKSPACE_NAME])
  }
}
