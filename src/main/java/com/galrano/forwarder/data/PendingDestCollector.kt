/*
 * Maps each preference snapshot to the pending-destination flag, reading a missing key as false so
 * that downstream never receives null.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PendingDestCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: PrefsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.KEY_PENDING_DEST] ?: false)
    }
}
