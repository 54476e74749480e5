package com.galrano.forwarder.ui.screens.settings

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrano.forwarder.MainActivity
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.service.ForwarderService
import com.galrano.forwarder.service.NotificationListener
import com.galrano.forwarder.update.UpdateChecker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.net.ServerSocket

class SettingsTest : RelayTest() {
    private fun openSettings(): ActivityScenario<MainActivity> {
        signIn()
        pair("a1b2c3d4e5f6")
        return launch().also {
            waitForText(text(R.string.tab_settings))
            compose.onNode(hasText(text(R.string.tab_settings)) and isSelectable()).performClick()
            waitForText(text(R.string.ios_forwarder_enable))
        }
    }

    private fun tap(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun resume(s: ActivityScenario<MainActivity>) {
        s.moveToState(Lifecycle.State.STARTED)
        s.moveToState(Lifecycle.State.RESUMED)
    }

    private val stoppedServices = mutableListOf<String>()

    /** The services stopped so far (Robolectric hands each stop out once). */
    private fun stopped(): List<String> {
        while (true) stoppedServices += shadowOf(app).nextStoppedService?.component?.className ?: return stoppedServices
    }

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun showsThisPhoneAndAccountAndTheSwitchStopsAndStartsForwarding() {
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 8")
        openSettings().use {
            waitForText(relay.devices().single().deviceName!!)
            waitForText("Device ID a1b2c3…e5f6")
            waitForText("ann@example.com")
            waitForText("3.11.3 (35)")
            tap(text(R.string.ios_forwarder_enable))
            idleUntil { runBlocking { !app.prefs.senderEnabled.first() } }
            idleUntil { stopped().isNotEmpty() }
            assertEquals(listOf(ForwarderService::class.java.name), stopped())
            while (shadowOf(app).nextStartedService != null) Unit
            compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
            tap(text(R.string.ios_forwarder_enable))
            idleUntil { shadowOf(app).peekNextStartedService() != null }
            assertEquals(ForwarderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun addSenderUnpairsAndOpensPairing() {
        openSettings().use {
            tap(text(R.string.ios_add_sender))
            compose.onNodeWithText(text(R.string.ios_unpair_action)).performClick()
            waitForText(text(R.string.pair_self_title))
            assertFalse(runBlocking { app.prefs.paired.first() })
        }
    }

    @Test
    fun disconnectUnpairsAndThePairButtonOpensPairing() {
        openSettings().use {
            tap(text(R.string.ios_settings_disconnect))
            compose.onNodeWithText(text(R.string.ios_unpair_action)).performClick()
            waitForText(text(R.string.ios_button_pair_device))
            assertFalse(runBlocking { app.prefs.paired.first() })
            assertTrue(compose.onAllNodesWithText(text(R.string.ios_forwarder_enable)).fetchSemanticsNodes().isEmpty())
            tap(text(R.string.ios_button_pair_device))
            waitForText(text(R.string.pair_self_title))
        }
        // The unpair signal outlives the reload that follows it.
        pair()
        val model = SettingsViewModel()
        idleUntil { model.state.value.paired }
        model.unpair()
        idleUntil { !model.state.value.paired }
        assertTrue(model.state.value.unpaired)
    }

    @Test
    fun notificationAccessOpensListenerSettingsAndTheTestNotificationIsForwarded() {
        openSettings().use { s ->
            tap(text(R.string.settings_notif_listener_open))
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
            // The user grants access: the system binds the listener, then the app resumes.
            val listener = Robolectric.setupService(NotificationListener::class.java)
            listener.onListenerConnected()
            idleUntil { runBlocking { app.prefs.notifListenerEnabled.first() } }
            resume(s)
            waitForText(text(R.string.ios_settings_notif_footer_on))

            tap(text(R.string.settings_notif_test))
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .first { it.extras.getCharSequence(Notification.EXTRA_TITLE) == text(R.string.settings_notif_test_title) }
            listener.onNotificationPosted(
                StatusBarNotification(app.packageName, app.packageName, 1, null, Process.myUid(), 0, 0, posted, Process.myUserHandle(), 1L),
            )
            idleUntil {
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("send-sms").get().filter { it.state == WorkInfo.State.ENQUEUED }
                    .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
                relay.messages().isNotEmpty()
            }
            val m = relay.messages().single()
            assertEquals(
                listOf("push", text(R.string.settings_notif_test_title), text(R.string.settings_notif_test_text), app.packageName),
                listOf(m.type, m.sender, m.content, m.sourceApp),
            )
        }
    }

    @Test
    fun batteryCardAsksForTheExemptionAndTurnsGreenWithIt() {
        openSettings().use { s ->
            waitForText(text(R.string.ios_forwarder_battery_warning))
            tap(text(R.string.ios_forwarder_battery_open))
            started().let {
                assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
                assertEquals("package:${app.packageName}", it.dataString)
            }
            // A phone without the dialog: the general list opens instead.
            val general = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            shadowOf(app).checkActivities(true)
            shadowOf(app.packageManager).addResolveInfoForIntent(
                general, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } },
            )
            tap(text(R.string.ios_forwarder_battery_open))
            assertEquals(general.action, started().action)

            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            resume(s)
            waitForText(text(R.string.ios_forwarder_battery_ok))
            assertTrue(compose.onAllNodesWithText(text(R.string.ios_forwarder_battery_open)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun russianIsAppliedToTheScreensAndKept() {
        openSettings().use { s ->
            tap("Русский")
            idleUntil { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "ru" }
            assertEquals("ru", runBlocking { app.prefs.locale.first() })
            tap(text(R.string.ios_settings_about_privacy))
            assertEquals("https://app-portal.example/ru/privacy.html", started().dataString)
            // Robolectric's LocaleManager only stores the list; the system's configuration change is done here.
            RuntimeEnvironment.setQualifiers("ru")
            s.recreate()
            waitForText("Язык")
        }
    }

    @Test
    fun destinationsRowOpensTheDestinationScreen() {
        openSettings().use {
            tap(text(R.string.settings_destinations_open))
            waitForText(text(R.string.dest_wizard_subtitle))
        }
    }

    @Test
    fun webAdminAccountAndAboutLinksOpenTheirPages() {
        openSettings().use {
            val site = "https://app-portal.example"
            listOf(
                R.string.ios_open_in_browser to "$site/v2/",
                R.string.ios_settings_web_channels to "$site/v2/channels",
                R.string.ios_settings_web_rules to "$site/v2/rules",
                R.string.ios_settings_web_billing to "$site/v2/billing",
                R.string.ios_settings_web_apikeys to "$site/v2/api-keys",
                R.string.ios_settings_about_privacy to "$site/en/privacy.html",
                R.string.ios_settings_about_terms to "$site/en/terms.html",
                R.string.ios_settings_about_support to "mailto:support@app-portal.example",
            ).forEach { (label, url) ->
                tap(text(label))
                started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(url, it.dataString) }
            }
        }
    }

    @Test
    fun updateCardChecksOnOpeningAndOnDemand() {
        openSettings().use {
            waitForText(text(R.string.update_up_to_date))
            relay.publishUpdate("3.12.0", 36, "Faster")
            tap(text(R.string.update_check_now))
            waitForText(text(R.string.update_available_title, "3.12.0"))
            tap(text(R.string.update_download_action))
            assertEquals("${relay.baseUrl}/downloads/forwarder-3.12.0.apk", started().dataString)
        }
    }

    @Test
    fun checkForUpdateIsNullWithoutARelayAndOtherwiseCurrentOrApk() = runBlocking {
        assertNull(UpdateChecker.checkForUpdate())
        app.prefs.setServerUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        assertNull(UpdateChecker.checkForUpdate())
        app.prefs.setServerUrl(relay.baseUrl)
        assertEquals(UpdateChecker.Result("current", "3.11.3", "${relay.baseUrl}/downloads/forwarder-3.11.3.apk"), UpdateChecker.checkForUpdate())
        relay.publishUpdate("3.12.0", 36, null)
        val apk = "${relay.baseUrl}/downloads/forwarder-3.12.0.apk"
        assertEquals(UpdateChecker.Result("apk", "3.12.0", apk), UpdateChecker.checkForUpdate())
        UpdateChecker.downloadAndInstall(app, UpdateChecker.check()!!)
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(apk, it.dataString) }
    }

    @Test
    fun languageChoiceIsStoredAndAppliedAndSystemClearsIt() {
        // AppCompat reaches the system's LocaleManager through a live activity.
        launch().use {
            runBlocking { app.prefs.setServerUrl(relay.baseUrl) }
            val model = SettingsViewModel()
            idleUntil { model.state.value.serverUrl != null }
            for ((tag, applied) in listOf("ru" to "ru", "en" to "en", "system" to "")) {
                model.setLocale(tag)
                idleUntil { model.state.value.locale == tag }
                assertEquals(tag, runBlocking { app.prefs.locale.first() })
                assertEquals(applied, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            }
        }
    }
}
