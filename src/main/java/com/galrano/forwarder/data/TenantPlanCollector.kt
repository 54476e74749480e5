/*
 * Forwards only the tenant plan entry of each preference snapshot to the downstream collector,
 * emitting null while that key is unset.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TenantPlanCollector(
    private val collector: FlowCollector<String?>,
    private val store: PrefsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.KEY_TENANT_PLAN])
    }
}
