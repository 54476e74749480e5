/*
 * Adapts a downstream String? collector to receive Preferences snapshots, passing on only the
 * KEY_SERVER entry, or null when absent.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ServerFlowCollector(private val collector: FlowCollector<String?>, private val store: PrefsStore) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.KEY_SERVER])
    }
}
