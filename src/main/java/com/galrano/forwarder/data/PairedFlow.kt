/*
 * Exposes the paired flag as a Boolean flow by wrapping each collector of the preferences source
 * in a new PairedFlowCollector.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairedFlow(private val flow: Flow<Preferences>,
                 private val store: PrefsStore) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(PairedFlowCollector(collector, store))
  }
}
