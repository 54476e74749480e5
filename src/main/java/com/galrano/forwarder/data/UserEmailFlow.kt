/*
 * Turns a preferences flow into a user email flow: each collect call subscribes to the source anew
 * and emits once per snapshot, repeats included.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserEmailFlow(
    private val source: Flow<Preferences>,
    private val store: PrefsStore,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(UserEmailCollector(collector, store))
    }
}
