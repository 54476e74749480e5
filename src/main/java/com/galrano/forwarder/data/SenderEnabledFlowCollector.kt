/*
 * Emits KEY_SENDER_ENABLED for each snapshot; unlike the paired flag, an unset value falls back to
 * true, so a fresh store reports enabled.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SenderEnabledFlowCollector(private val collector: FlowCollector<Boolean>,
                                 private val store: PrefsStore) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[store.KEY_SENDER_ENABLED] ?: true)
  }
}
