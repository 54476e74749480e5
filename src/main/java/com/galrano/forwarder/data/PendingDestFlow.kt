/*
 * Turns a preferences flow into a Boolean flow: each collect call subscribes to the source anew
 * and emits one flag per snapshot, including repeats.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingDestFlow(
    private val source: Flow<Preferences>,
    private val store: PrefsStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PendingDestCollector(collector, store))
    }
}
