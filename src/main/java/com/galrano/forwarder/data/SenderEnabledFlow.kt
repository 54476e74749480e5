/*
 * Turns the raw preferences stream into a Boolean flow of the sender-enabled setting, creating a
 * SenderEnabledFlowCollector on every collection.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SenderEnabledFlow(private val flow: Flow<Preferences>,
                        private val store: PrefsStore) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(SenderEnabledFlowCollector(collector, store))
  }
}
