/*
 * Builds a DataStore edit that records one delivery attempt: a success stamps the current time and
 * bumps the sent tally, while a failure bumps only the failed tally.
 */
package com.galrano.forwarder.data

import androidx.datastore.preferences.core.MutablePreferences

/** Last-success timestamp plus cumulative delivery tallies. */
internal class RecordSentEdit(private val success: Boolean, private val store: PrefsStore) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        if (success) p[store.KEY_LAST_SENT_AT] = System.currentTimeMillis()
        if (success) {
            // A missing counter counts as 0, so the first success stores 1.
            p[store.KEY_TOTAL_SENT] = (p[store.KEY_TOTAL_SENT] ?: 0) + 1
        } else {
            p[store.KEY_TOTAL_FAILED] = (p[store.KEY_TOTAL_FAILED] ?: 0) + 1
        }
    }
}
