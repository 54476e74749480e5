/*
 * Adapts a stream of preference snapshots into a stream of the stored API key id, handing each
 * snapshot to ApiKeyIdFlowCollector.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApiKeyIdFlow(private val flow: Flow<Preferences>,
                    private val store: PrefsStore) : Flow<Int?> {
  override suspend fun collect(collector: FlowCollector<Int?>) {
    flow.collect(ApiKeyIdFlowCollector(collector, store))
  }
}
