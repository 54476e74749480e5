package com.galrano.forwarder.worker

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.service.ForwarderService
import com.galrano.forwarder.service.NotificationListener
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** SMS and notifications from their producers through the queue and SendSmsWorker to the relay, and the screens over them. */
class ForwardingTest : RelayTest() {
    private val revoked = "API key revoked"

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A GSM SMS-DELIVER PDU from [from] with [text] in UCS-2, stamped 2025-02-13 09:00 UTC. */
    private fun pdu(from: String, text: String): ByteArray {
        val d = from.removePrefix("+")
        val bcd = (if (d.length % 2 == 1) d + "F" else d).chunked(2).joinToString("") { "${it[1]}${it[0]}" }
        val body = text.toByteArray(Charsets.UTF_16BE)
        val head = "0004%02X91${bcd}000852203190000000%02X".format(d.length, body.size)
        return head.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + body
    }

    /** Delivers SMS_RECEIVED (ordered, as the system does) and waits until its receivers are done. */
    private fun receiveSms(from: String, vararg parts: String) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", parts.map { pdu(from, it) }.toTypedArray<Any>()).putExtra("format", "3gpp")
        var done = false
        val last = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { done = true } }
        app.sendOrderedBroadcast(intent, null, last, null, Activity.RESULT_OK, null, null)
        until { done }
    }

    /** Meets the network constraint of the waiting sends; true once every send has finished. */
    private fun sendsDone(): Boolean {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("send-sms").get()
        // A send that met a passing network fault waits out its backoff: that delay is met too.
        infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach {
            driver.setAllConstraintsMet(it.id)
            if (it.runAttemptCount > 0) driver.setInitialDelayMet(it.id)
        }
        return infos.isNotEmpty() && infos.all { it.state.isFinished }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun refresh() = compose.onNodeWithContentDescription(text(R.string.pairing_refresh)).performClick()
    private fun waitForStat(label: Int, value: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text(label)) and hasText(value)).fetchSemanticsNodes().isNotEmpty()
    }
    private val secondsAgo get() = text(R.string.time_seconds_ago, 0).removePrefix("0")

    @Test
    fun smsReceivedWhilePairedReachesRelayAndDashboard() {
        signIn(); pair()
        launch().use {
            waitForText(text(R.string.main_stat_sent))
            receiveSms("+15551234567", "Hello", " world")
            until { sendsDone() }
            val m = relay.messages().single()
            assertEquals(listOf("sms", "+15551234567", "Hello world", 1739437200000L), listOf(m.type, m.sender, m.content, m.timestamp))
            refresh()
            waitForStat(R.string.main_stat_sent, "1")
            waitForText(secondsAgo, substring = true)
            waitForStat(R.string.main_stat_failed, "0")
        }
    }

    @Test
    fun postedNotificationReachesRelayAsPushViaListener() {
        signIn(); pair()
        launch().use {
            waitForText(text(R.string.tab_settings))
            compose.onNode(hasText(text(R.string.tab_settings)) and isSelectable()).performClick()
            waitForText(text(R.string.ios_forwarder_enable))
            tap(text(R.string.settings_notif_test))
        }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.notify(9, NotificationCompat.Builder(app, "forwarder_service").setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Running").setOngoing(true).build())
        val listener = Robolectric.setupService(NotificationListener::class.java)
        listener.onListenerConnected()
        nm.activeNotifications.forEach(listener::onNotificationPosted)
        until { sendsDone() }
        val m = relay.messages().single()
        assertEquals(
            listOf("push", text(R.string.settings_notif_test_title), text(R.string.settings_notif_test_text), app.packageName),
            listOf(m.type, m.sender, m.content, m.sourceApp),
        )
        until { runBlocking { app.prefs.notifListenerEnabled.first() } }
    }

    @Test
    fun refusedSmsLandsInFailedWithReasonAndRetrySendsIt() {
        signIn(); pair()
        relay.revokeApiKeys(true)
        launch().use {
            waitForText(text(R.string.main_stat_sent))
            receiveSms("+15550001111", "Code 1234")
            until { sendsDone() }
            refresh()
            waitForStat(R.string.main_stat_failed, "1")
            waitForText(revoked)
            waitForText(secondsAgo, substring = true)
            compose.onNodeWithText(text(R.string.main_stat_failed)).performClick()
            waitForText(text(R.string.history_reason, revoked))
            relay.revokeApiKeys(false)
            compose.onNodeWithText(text(R.string.history_retry)).performClick()
            waitForText(text(R.string.history_empty_failed))
            until { sendsDone() && relay.messages().isNotEmpty() }
            assertEquals("Code 1234", relay.messages().single().content)
        }
    }

    @Test
    fun deleteAndClearEmptyTheFailedList() {
        signIn(); pair()
        listOf("first", "second").forEach { app.queue.markFailed(app.queue.enqueue("sms", "+1", it, 1, null, null), revoked) }
        launch().use {
            waitForStat(R.string.main_stat_failed, "2")
            compose.onNodeWithText(text(R.string.main_stat_failed)).performClick()
            waitForText("second")
            compose.onAllNodesWithText(text(R.string.history_delete))[0].performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("second").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("first").assertExists()
            compose.onNodeWithText(text(R.string.history_clear_failed)).performClick()
            waitForText(text(R.string.history_empty_failed))
        }
        assertEquals(0, app.queue.failedCount())
    }

    @Test
    fun dashboardSwitchPausesAndResumesForwarding() {
        signIn(); pair()
        launch().use {
            waitForText(text(R.string.main_pause))
            shadowOf(app).clearStartedServices()
            compose.onNodeWithText(text(R.string.main_pause)).performScrollTo().performClick()
            waitForText(text(R.string.main_status_paused))
            assertEquals(ForwarderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            receiveSms("+15550002222", "while paused")
            assertEquals(0, app.queue.count())
            compose.onNodeWithText(text(R.string.main_activate)).performScrollTo().performClick()
            waitForText(text(R.string.main_status_active))
            assertEquals(ForwarderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            receiveSms("+15550002222", "resumed")
            assertEquals("resumed", app.queue.pendingList().single().content)
        }
    }

    @Test
    fun queueMovesItemsBetweenPendingFailedAndSent() {
        val q = app.queue
        val (a, b, c) = listOf("a", "b", "c").map { q.enqueue("sms", "+1", it, 1, 0, null) }
        assertEquals(listOf(a, b, c), q.pendingList().map { it.id })
        q.markFailed(a, "x"); q.markFailed(b, "y")
        assertEquals(listOf(b, a), q.failedList().map { it.id })
        assertEquals("y", q.lastFailure()!!.lastError)
        assertEquals(1 to 2, q.count() to q.failedCount())
        q.retryOne(a)
        assertEquals(listOf(a, c) to null, q.pendingList().map { it.id } to q.pendingList()[0].lastError)
        q.deleteFailed(a); q.clearFailed()
        assertEquals(listOf(a, c) to 0, q.pendingList().map { it.id } to q.failedCount())
        q.markFailed(a, "x"); q.markFailed(c, "x"); q.retryAll()
        assertEquals(2 to 0, q.count() to q.failedCount())
        q.markSent(c)
        assertEquals(listOf(a) to listOf("c"), q.pendingList().map { it.id } to q.sentList().map { it.content })
        repeat(200) { q.markSent(q.enqueue("push", null, "n$it", 2, null, "pkg")) }
        assertEquals(200 to "n199", q.sentList().size to q.sentList().first().content)
    }

    @Test
    fun workerSendsMarksRefusedFailedAndRetriesWithoutConnection() {
        signIn(); pair()
        val q = app.queue
        fun work() = runBlocking { TestListenableWorkerBuilder<SendSmsWorker>(app).build().doWork() }
        q.enqueue("sms", "+1", "accepted", 5, 1, null)
        assertEquals(Result.success(), work())
        assertEquals(listOf("accepted" to 1), relay.messages().map { it.content to it.simSlot })
        assertEquals(listOf("accepted") to 0, q.sentList().map { it.content } to q.count())
        assertEquals(1, runBlocking { app.prefs.totalSent.first() })

        relay.revokeApiKeys(true)
        q.enqueue("sms", "+1", "refused", 6, null, null)
        assertEquals(Result.success(), work())
        assertEquals(revoked, q.failedList().single().lastError)
        assertEquals(1, relay.messages().size)

        relay.revokeApiKeys(false)
        runBlocking { app.prefs.setServerUrl("http://127.0.0.1:1") }
        q.enqueue("sms", "+1", "offline", 7, null, null)
        assertEquals(Result.retry(), work())
        assertEquals(listOf("offline"), q.pendingList().map { it.content })
    }
}
