package com.galrano.forwarder.ui.screens.pair

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.galrano.forwarder.MainActivity
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.model.PairInitData
import com.galrano.forwarder.model.SignupRequest
import com.galrano.forwarder.service.ForwarderService
import com.galrano.forwarder.ui.screens.devices.AddDeviceViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import java.net.URLEncoder

/** Runs the main looper until [what] gives a value, for up to 10 s. */
internal fun <T : Any> awaitMain(what: () -> T?): T {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(10)
    }
    error("timed out")
}

class PairTest : RelayTest() {
    private var accounts = 0

    /** A pairing code of another account, as its Add device screen shows it. */
    private fun foreignCode(): PairInitData = runBlocking {
        val signup = SignupRequest("bob${accounts++}@example.com", "secret123", "Bob")
        val token = app.api.viewerFor(relay.baseUrl).signup(signup).data!!.token
        app.api.viewerFor(relay.baseUrl, token).pairInit().data!!
    }

    private fun PairViewModel.settled(): PairUiState =
        awaitMain { state.value.takeIf { !it.loading && (it.success || it.error != null) } }

    private fun assertPairedAsTheRelaySays() = runBlocking {
        val device = relay.devices().last()
        assertTrue(app.prefs.paired.first())
        assertEquals(relay.baseUrl, app.prefs.serverUrl.first())
        assertEquals(device.deviceId, app.prefs.deviceId.first())
        assertTrue(app.prefs.apiKey.first()!!.startsWith("fk_"))
        assertTrue(app.prefs.apiKeyId.first() != null && app.prefs.workspaceId.first() != null)
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == ForwarderService::class.java.name })
    }

    @Test
    fun manualCodeWithSeparatorsPairsAndGoesHome() {
        val c = foreignCode()
        launch().use {
            waitForText(text(R.string.pair_enter_manually))
            compose.onNodeWithText(text(R.string.pair_enter_manually)).performClick()
            val (server, code, token) = (0..2).map { compose.onAllNodes(hasSetTextAction())[it] }
            val submit = compose.onNodeWithText(text(R.string.pair_manual_submit))
            token.performTextInput(c.token)
            submit.assertIsNotEnabled()
            val parts = c.code.split("-")
            code.performTextInput(" ${parts[0].lowercase()} (${parts[1]})-${parts[2]} ")
            submit.assertIsEnabled()
            server.performTextClearance()
            submit.assertIsNotEnabled()
            server.performTextInput(relay.baseUrl)
            submit.assertIsEnabled().performScrollTo().performClick()
            waitForText(text(R.string.ios_pair_connected))
            waitForText(text(R.string.tab_messages))
        }
        assertPairedAsTheRelaySays()
    }

    @Test
    fun signedInUserPairsThisPhone() {
        signIn()
        launch().use {
            waitForText(text(R.string.pair_self_title))
            compose.onNodeWithText(text(R.string.pair_self_button)).performClick()
            waitForText(text(R.string.ios_pair_connected))
            waitForText(text(R.string.tab_messages))
        }
        assertPairedAsTheRelaySays()
    }

    @Test
    fun asksForMissingPermissionsAndShowsARefusal() {
        fun requested(s: ActivityScenario<MainActivity>): PermissionsRequest {
            var r: PermissionsRequest? = null
            compose.waitUntil(10_000) { s.onActivity { r = shadowOf(it).lastRequestedPermission }; r != null }
            return r!!
        }
        launch().use { s ->
            val req = requested(s)
            assertEquals(
                setOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS),
                req.requestedPermissions.toSet(),
            )
            val denied = IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            s.onActivity { it.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied) }
            waitForText(text(R.string.pair_err_sms_perm))
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE)
        launch().use { s ->
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), requested(s).requestedPermissions.toList())
        }
    }

    @Test
    fun unpairFromTheHomeTabsClearsThePairingAndStopsTheService() {
        signIn()
        pair()
        launch().use {
            waitForText(text(R.string.tab_settings))
            compose.onAllNodesWithText(text(R.string.tab_settings)).filterToOne(isSelectable()).performClick()
            waitForText(text(R.string.ios_settings_disconnect))
            compose.onNodeWithText(text(R.string.ios_settings_disconnect)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.ios_unpair_action)).performClick()
            waitForText(text(R.string.ios_button_pair_device))
        }
        runBlocking {
            assertFalse(app.prefs.paired.first())
            assertNull(app.prefs.apiKey.first())
        }
        assertEquals(ForwarderService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun qrFromTheAppsOwnEncoderPairsInJsonAndUrlForm() {
        signIn()
        val add = AddDeviceViewModel().apply { start() }
        val qr = awaitMain { add.state.value.qr }
        add.stop()
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val raw = decodeQr(ByteArray(px.size) { (px[it] and 0xff).toByte() }, qr.width, qr.height)!!
        assertNull(decodeQr(ByteArray(px.size) { -1 }, qr.width, qr.height))
        assertTrue(PairViewModel().apply { consumeQr(raw) }.settled().success)
        assertPairedAsTheRelaySays()

        val c = foreignCode()
        val url = "forwarder://pair?c=${c.code}&t=${c.token}&s=${URLEncoder.encode(relay.baseUrl, "UTF-8")}"
        assertTrue(PairViewModel().apply { consumeQr(url) }.settled().success)
        assertEquals(2, relay.devices().size)
        assertEquals(text(R.string.pair_err_qr_unrecognized), PairViewModel().apply { consumeQr("hello") }.settled().error)
    }

    @Test
    fun relayRefusalsShowTheRelaysMessage() {
        val c = foreignCode()
        fun manual(code: String, token: String) =
            PairViewModel().apply { pairManual(relay.baseUrl, code, token) }.settled().error
        assertEquals("Invalid pairing token", manual(c.code, "0".repeat(16)))
        assertNull(manual(c.code.lowercase().replace("-", " "), c.token))
        assertEquals("Pairing code already used", manual(c.code, c.token))
        val expired = foreignCode()
        relay.expirePairingCodes()
        assertEquals("Pairing code expired", manual(expired.code, expired.token))

        val vm = PairViewModel()
        assertEquals("JNX-VN5-QPG", vm.normalizePairCode(" jnx vn5(qpg) "))
        assertEquals("ABC-DE", vm.normalizePairCode(" abc-de "))
    }

    @Test
    fun selfPairErrors() {
        fun self() = PairViewModel().apply { selfPair() }.settled()
        assertEquals(PairUiState(error = text(R.string.pair_self_need_login), needLogin = true), self())
        signIn()
        relay.pairInitLimit = 0
        assertEquals(PairUiState(error = text(R.string.pair_self_quota)), self())
        relay.reset()
        assertEquals(PairUiState(error = text(R.string.pair_self_need_login), needLogin = true), self())
    }
}
