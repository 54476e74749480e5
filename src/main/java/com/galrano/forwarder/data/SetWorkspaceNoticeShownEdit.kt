package com.galrano.forwarder.data

import androidx.datastore.preferences.core.MutablePreferences

/** Mark/clear the workspace-notice-shown flag (stored as true, removed when cleared). */
internal class SetWorkspaceNoticeShownEdit(private val value: Boolean, private val store: PrefsStore) :
    suspend (MutablePreferences) -> Unit {
    /**
     * Clearing removes the key rather than writing false; readers map the absent key back to
     * false.
     */
    override suspend fun invoke(p: MutablePreferences) {
        if (value) p[store.KEY_WORKSPACE_NOTICE_SHOWN] = true else p.remove(store.KEY_WORKSPACE_NOTICE_SHOWN)
    }
}
