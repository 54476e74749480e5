package com.galrano.forwarder.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.ui.screens.pair.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class ForwarderServiceTest : RelayTest() {
    private fun model() = relay.devices().single().deviceModel

    @Test
    fun runsInTheForegroundAndBeatsEveryFourMinutes() {
        signIn()
        pair()
        val controller = Robolectric.buildService(ForwarderService::class.java).create()
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(ForwarderService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("forwarder_service", notification.channelId)
        assertEquals(text(R.string.notif_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, service.foregroundServiceType)
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))

        awaitMain { model().takeIf { it == Build.MODEL } }
        // The loop has gone back to sleep: its next beat is 4 minutes from now.
        val looper = shadowOf(Looper.getMainLooper())
        awaitMain { looper.lastScheduledTaskTime.takeIf { it.toMillis() == SystemClock.uptimeMillis() + 240_000 } }
        ShadowBuild.setModel("Pixel 9")
        ShadowLooper.idleMainLooper(240, TimeUnit.SECONDS)
        awaitMain { model().takeIf { it == "Pixel 9" } }
        controller.destroy()
    }

    @Test
    fun refusedPromotionStopsTheServiceWithoutBeating() {
        signIn()
        pair()
        for (refusal in listOf(ForegroundServiceStartNotAllowedException("refused"), SecurityException("refused"))) {
            val controller = Robolectric.buildService(ForwarderService::class.java)
            shadowOf(controller.get()).setThrowInStartForeground(refusal)
            val service = controller.create().get()
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertNull(shadowOf(service).lastForegroundNotification)
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        }
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals("Pixel 8", model())

        // A start the system refuses is reported, not thrown.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName? = throw ForegroundServiceStartNotAllowedException("refused")
        }
        assertFalse(ForwarderService.start(refusing))
    }
}
