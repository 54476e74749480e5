/*
 * Emits the KEY_PAIRED value for each preferences snapshot, falling back to false when the key has
 * never been written.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PairedFlowCollector(private val collector: FlowCollector<Boolean>,
                          private val store: PrefsStore) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[store.KEY_PAIRED] ?: false)
  }
}
