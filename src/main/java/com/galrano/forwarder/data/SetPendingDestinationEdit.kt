package com.galrano.forwarder.data

import androidx.datastore.preferences.core.MutablePreferences

/** Mark/clear the pending-destination flag (stored as true, removed when cleared). */
internal class SetPendingDestinationEdit(private val value: Boolean, private val store: PrefsStore) :
    suspend (MutablePreferences) -> Unit {
    /**
     * Clearing removes the key instead of storing false, so an absent key is how "not pending"
     * reads.
     */
    override suspend fun invoke(p: MutablePreferences) {
        if (value) p[store.KEY_PENDING_DEST] = true else p.remove(store.KEY_PENDING_DEST)
    }
}
