/*
 * Maps each preferences snapshot to its KEY_NOTIF_LISTENER_ENABLED flag, using false when the key
 * is absent so downstream collectors never receive null.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NotifListenerEnabledFlowCollector(private val collector: FlowCollector<Boolean>,
                                        private val store: PrefsStore) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[store.KEY_NOTIF_LISTENER_ENABLED] ?: false)
  }
}
