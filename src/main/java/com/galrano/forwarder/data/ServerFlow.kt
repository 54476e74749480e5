/*
 * Exposes the stored server value as a cold Flow<String?>: each collect subscribes to the source
 * preferences flow and forwards one value per snapshot through ServerFlowCollector.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Equivalent of `dataFlow.map { it[KEY_SERVER] }` over a Flow<Preferences>. */
internal class ServerFlow(private val flow: Flow<Preferences>, private val store: PrefsStore) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ServerFlowCollector(collector, store))
    }
}
