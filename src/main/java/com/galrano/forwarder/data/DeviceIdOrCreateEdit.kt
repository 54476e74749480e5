package com.galrano.forwarder.data

import androidx.datastore.preferences.core.MutablePreferences

/** Adds a `set(KEY_DEVICE_ID, id)` op with the given id. */
internal class DeviceIdOrCreateEdit(private val store: PrefsStore, private val id: String) :
    suspend (MutablePreferences) -> Unit {
    /**
     * Always overwrites any stored device id with the given one; it never checks for an existing
     * value here.
     */
    override suspend fun invoke(p: MutablePreferences) {
        p[store.KEY_DEVICE_ID] = id
    }
}
