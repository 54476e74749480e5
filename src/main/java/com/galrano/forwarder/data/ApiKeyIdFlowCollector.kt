/*
 * Forwards each preferences snapshot downstream as its KEY_API_KEY_ID value, emitting null
 * whenever that key is unset.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ApiKeyIdFlowCollector(private val collector: FlowCollector<Int?>,
                            private val store: PrefsStore) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[store.KEY_API_KEY_ID])
  }
}
