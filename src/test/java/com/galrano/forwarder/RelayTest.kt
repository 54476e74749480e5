package com.galrano.forwarder

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrano.forwarder.data.prefsDataStore
import com.galrano.forwarder.model.PairCompleteRequest
import com.galrano.forwarder.model.SignupRequest
import com.galrano.relay.StubRelay
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Base of the app's tests: one stub relay for the test JVM, a clean app state for each test, and
 * the steps a user would take first (sign up, pair), done through the app's own client.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RelayTest {
    companion object {
        val relay: StubRelay by lazy { StubRelay().start() }
    }

    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule()

    val app: ForwarderApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshState() {
        relay.reset()
        // DataStore keeps one instance per process, and Robolectric reuses the process.
        runBlocking { app.prefsDataStore.edit { it.clear() } }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /** Signs [email] up on the relay and stores the session as LoginViewModel does. */
    fun signIn(email: String = "ann@example.com", password: String = "secret123") = runBlocking {
        val data = app.api.viewerFor(relay.baseUrl).signup(SignupRequest(email, password, "Ann")).data!!
        app.prefs.setServerUrl(relay.baseUrl)
        app.prefs.saveLogin(data.token, email, "Ann", null, null, data.refreshToken)
    }

    /** Pairs this phone with a code of the signed-in account, as PairViewModel does. */
    fun pair(deviceId: String = "dev-1") = runBlocking {
        val init = app.api.viewer().pairInit().data!!
        val done = app.api.pairingApi(relay.baseUrl).pairComplete(
            PairCompleteRequest(init.code, init.token, deviceId, "Pixel 8", "Google Pixel 8", "15", "3.11.3", "manual"),
        ).data!!
        app.prefs.savePairing(done.serverUrl, done.apiKey, done.apiKeyId, done.deviceId ?: deviceId)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Saves what the activity shows as target/screens/[name].png. */
    fun screenshot(scenario: ActivityScenario<MainActivity>, name: String) = scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
