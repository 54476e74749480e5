/*
 * Exposes the stored JWT as a cold Flow<String?>: each collect subscribes to the source
 * preferences flow and forwards one value per snapshot through JwtFlowCollector.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Equivalent of `dataFlow.map { it[KEY_JWT] }` over a Flow<Preferences>. */
internal class JwtFlow(private val flow: Flow<Preferences>, private val store: PrefsStore) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null for any snapshot in which the key is unset.
        flow.collect(JwtFlowCollector(collector, store))
    }
}
