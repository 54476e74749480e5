package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether the notification listener is enabled; false when unset. */
class NotifListenerEnabledFlow(private val flow: Flow<Preferences>,
                               private val store: PrefsStore) : Flow<Boolean> {
  /**
   * Each collect builds a fresh collector, so every subscriber reads the upstream snapshots
   * independently.
   */
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(NotifListenerEnabledFlowCollector(collector, store))
  }
}
