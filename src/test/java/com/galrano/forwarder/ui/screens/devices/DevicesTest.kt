package com.galrano.forwarder.ui.screens.devices

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.galrano.forwarder.MainActivity
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.model.PairCompleteRequest
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class DevicesTest : RelayTest() {
    private fun AddDeviceViewModel.until(cond: (AddDeviceUiState) -> Boolean) {
        repeat(1000) {
            if (cond(state.value)) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out in ${state.value}")
    }

    /** What a second phone reads from the QR code on the screen, once it shows a code other than [old]. */
    private fun waitForQr(scenario: ActivityScenario<MainActivity>, old: String? = null): JSONObject {
        var qr: JSONObject? = null
        compose.waitUntil(10_000) {
            qr = runCatching { scan(scenario) }.getOrNull()?.takeIf { it.getString("code") != old }
            qr != null
        }
        return qr!!
    }

    private fun scan(scenario: ActivityScenario<MainActivity>): JSONObject {
        lateinit var b: Bitmap
        scenario.onActivity {
            val v = it.window.decorView
            b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }
        }
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return JSONObject(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text)
    }

    /** A second phone completing [code], as PairViewModel does. */
    private fun complete(code: String, token: String, name: String) = runBlocking {
        app.api.pairingApi(relay.baseUrl).pairComplete(PairCompleteRequest(code, token, name, "Phone", name, "14", "3.11.3", "qr"))
    }

    @Test
    fun devicesListAndAddingADevice() {
        signIn()
        pair()
        launch().use { scenario ->
            waitForText(text(R.string.tab_devices))
            compose.onNodeWithText(text(R.string.tab_devices)).performClick()
            waitForText("Google Pixel 8")
            waitForText(text(R.string.devices_online_count, 1, 1))
            compose.onNodeWithText(text(R.string.devices_online)).assertExists()
            runBlocking { app.api.viewer().pairInit().data!!.let { complete(it.code, it.token, "Moto G") } }
            compose.onNodeWithContentDescription(text(R.string.action_refresh)).performClick()
            waitForText("Moto G")
            waitForText(text(R.string.devices_online_count, 2, 2))

            compose.onNodeWithText(text(R.string.adddevice_title)).performClick()
            val qr = waitForQr(scenario)
            assertEquals(relay.baseUrl, qr.getString("server"))
            waitForText(qr.getString("code"))
            complete(qr.getString("code"), qr.getString("token"), "Galaxy Tab")
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            waitForText(text(R.string.adddevice_success_title))
            waitForText("Galaxy Tab")
            compose.onNodeWithText(text(R.string.action_done)).performClick()
            waitForText(text(R.string.devices_online_count, 3, 3))
            waitForText("Galaxy Tab")

            // Another visit starts over with a fresh code.
            compose.onNodeWithText(text(R.string.adddevice_title)).performClick()
            waitForText(waitForQr(scenario, qr.getString("code")).getString("code"))
            assertTrue(compose.onAllNodesWithText(text(R.string.adddevice_success_title)).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText(text(R.string.adddevice_email_cta)).performClick()
            waitForText(text(R.string.adddevice_email_sent, "ann@example.com"))
            assertEquals(listOf("ann@example.com"), relay.outbox().map { it.to })
        }
    }

    @Test
    fun expiredCodeQuotaAndEmailError() {
        signIn()
        val vm = AddDeviceViewModel()
        vm.until { it.pairing != null && !it.loading }
        val first = vm.state.value.pairing!!.code
        relay.expirePairingCodes()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        vm.until { it.expired }
        vm.start()
        vm.until { !it.loading && !it.expired }
        assertNotEquals(first, vm.state.value.pairing!!.code)
        // Leaving the screen stops the poll without an error.
        vm.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.state.value.error)

        relay.pairInitLimit = 0
        vm.start()
        vm.until { it.error != null }
        assertEquals(text(R.string.pair_self_quota), vm.state.value.error)
        vm.emailInstructions()
        vm.until { !it.emailSending }
        assertEquals("Too many active pairing codes", vm.state.value.emailError)

        relay.pairInitLimit = 5
        runBlocking { app.prefs.setLocale("ru") }
        vm.emailInstructions()
        vm.until { it.emailSentTo == "ann@example.com" && it.emailError == null }
        assertEquals(listOf("ann@example.com" to "ru"), relay.outbox().map { it.to to it.locale })
    }
}
