package com.galrano.forwarder.data

import com.galrano.forwarder.RelayTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the stored state the jobs rest on. */
class PrefsStoreTest : RelayTest() {
    private val prefs get() = app.prefs

    @Test
    fun searchHistoryTrimsMovesToFrontCapsAndRemoves() = runBlocking {
        prefs.recordSearch(" a ")
        prefs.recordSearch("   ")
        assertEquals(emptyList<String>(), prefs.searchHistory.first())
        prefs.recordSearch("  Alpha ")
        prefs.recordSearch("beta")
        prefs.recordSearch("ALPHA")
        assertEquals(listOf("ALPHA", "beta"), prefs.searchHistory.first())
        (1..12).forEach { prefs.recordSearch("q$it") }
        assertEquals((12 downTo 1).map { "q$it" }, prefs.searchHistory.first())
        prefs.removeSearch("Q12")
        prefs.removeSearch("q12")
        assertEquals((11 downTo 1).map { "q$it" }, prefs.searchHistory.first())
        // Removing the last entry must not leave one blank entry behind.
        (1..11).forEach { prefs.removeSearch("q$it") }
        assertEquals(emptyList<String>(), prefs.searchHistory.first())
        prefs.recordSearch("gamma")
        prefs.clearSearchHistory()
        assertEquals(emptyList<String>(), prefs.searchHistory.first())
    }

    @Test
    fun defaultsTokensAndPairingKeepOrDropWhatTheyShould() = runBlocking {
        assertFalse(prefs.paired.first())
        assertTrue(prefs.senderEnabled.first())
        assertFalse(prefs.notifListenerEnabled.first())
        assertFalse(prefs.pendingDestination.first())

        prefs.saveLogin("j1", "ann@example.com", "Ann", null, null, "r1")
        prefs.saveTokens("j2", null)
        assertEquals("j2" to "r1", prefs.jwt.first() to prefs.refreshToken.first())
        prefs.saveTokens("j3", "r3")
        assertEquals("r3", prefs.refreshToken.first())
        prefs.saveLogin("j4", "ann@example.com", null, null, null)
        assertNull(prefs.refreshToken.first())

        prefs.savePairing("http://relay.test", "key", 7, "dev-9")
        prefs.setSenderEnabled(false)
        prefs.clearPairing()
        assertFalse(prefs.paired.first())
        assertTrue(prefs.senderEnabled.first())
        assertNull(prefs.apiKey.first())
        assertEquals("http://relay.test", prefs.serverUrl.first())
        assertEquals("dev-9", prefs.getDeviceIdOrCreate())
        assertEquals("j4", prefs.jwt.first())
    }

    @Test
    fun recordSentCountsAndOnlySuccessStampsAndDeviceIdStaysStable() = runBlocking {
        prefs.recordSent(false)
        assertNull(prefs.lastSentAt.first())
        assertEquals(1, prefs.totalFailed.first())
        assertNull(prefs.totalSent.first())
        val before = System.currentTimeMillis()
        prefs.recordSent(true)
        prefs.recordSent(true)
        assertEquals(2, prefs.totalSent.first())
        assertEquals(1, prefs.totalFailed.first())
        assertTrue(prefs.lastSentAt.first()!! >= before)

        val id = prefs.getDeviceIdOrCreate()
        assertTrue(id.isNotEmpty())
        assertEquals(id, prefs.getDeviceIdOrCreate())
        assertEquals(id, prefs.deviceId.first())
    }
}
