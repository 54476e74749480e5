package com.galrano.forwarder.ui.screens.destination

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.model.CreateChannelRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Settings → destinations: each kind connected as a user does it, then the refusals and an expiring QR. */
class DestinationTest : RelayTest() {
    private val email = "ann@example.com"

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Signed in and paired, Settings tab → destinations, on the option list. */
    private fun openDestinations() {
        waitForText(text(R.string.tab_settings))
        compose.onNode(hasText(text(R.string.tab_settings)) and isSelectable()).performClick()
        waitForText(text(R.string.settings_destinations_open))
        tap(text(R.string.settings_destinations_open))
        waitForText(text(R.string.dest_wizard_subtitle))
    }

    private fun card(title: Int) = compose.onNode(hasText(text(title)) and hasClickAction())
    /** A card is marked once the relay's channels have loaded; an unmarked one is checked after. */
    private fun marked(title: Int, done: Boolean) {
        val mark = hasText("✓ " + text(R.string.dest_card_done))
        if (done) compose.waitUntil(10_000) { compose.onAllNodes(hasText(text(title)) and hasClickAction() and mark).fetchSemanticsNodes().isNotEmpty() }
        else card(title).assert(!mark)
    }

    /** Waits for [text] while the main looper's clock moves on, so the X2Chat poll ticks. */
    private fun tickUntil(text: String) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The rule the relay stored sends everything to [channelId]. */
    private fun assertRuleTo(channelId: Int) =
        assertTrue(relay.rules().toString(), relay.rules().any { it.channelIds == listOf(channelId) && it.enabled })

    @Test
    fun listMarksTheKindsTheAccountHasAndContinueLeaves() {
        signIn(); pair()
        runBlocking {
            val api = app.api.viewer()
            api.createChannel(CreateChannelRequest("E-mail", "email", mapOf("email" to email)))
            api.createChannel(CreateChannelRequest("Telegram", "telegram", mapOf("bot_token" to "1:a", "chat_id" to "7")))
        }
        launch().use {
            openDestinations()
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("✓ " + text(R.string.dest_card_done)).fetchSemanticsNodes().size == 2
            }
            marked(R.string.dest_email_title, true)
            marked(R.string.dest_telegram_title, true)
            marked(R.string.dest_x2chat_title, false)
            marked(R.string.dest_second_phone_title, false)
            tap(text(R.string.dest_continue))
            waitForText(text(R.string.settings_destinations_open))
        }
    }

    @Test
    fun emailConnectsWithTheAccountAddressAndContinueLeaves() {
        signIn(); pair()
        launch().use {
            openDestinations()
            tap(text(R.string.dest_email_title))
            compose.onNode(hasSetTextAction() and hasText(email)).assertExists()
            tap(text(R.string.dest_email_connect))
            waitForText(text(R.string.dest_success))
            val channel = relay.channels().single()
            assertEquals("email" to email, channel.type to channel.config["email"])
            assertRuleTo(channel.id)
            tap(text(R.string.dest_continue))
            waitForText(text(R.string.settings_destinations_open))
            // Coming back shows the list again, not the last done view.
            tap(text(R.string.settings_destinations_open))
            waitForText(text(R.string.dest_wizard_subtitle))
            marked(R.string.dest_email_title, true)
            assertTrue(compose.onAllNodesWithText(text(R.string.dest_success)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun telegramConnectsAndBackReturnsToTheList() {
        signIn(); pair()
        launch().use {
            openDestinations()
            tap(text(R.string.dest_telegram_title))
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("123:abc")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("42")
            tap(text(R.string.dest_connect))
            waitForText(text(R.string.dest_success))
            val channel = relay.channels().single()
            assertEquals(mapOf("bot_token" to "123:abc", "chat_id" to "42"), channel.config)
            assertRuleTo(channel.id)
            tap(text(R.string.dest_back))
            waitForText(text(R.string.dest_wizard_subtitle))
            marked(R.string.dest_telegram_title, true)
        }
    }

    @Test
    fun x2chatFinishesWhenTheSessionIsConfirmed() {
        signIn(); pair()
        launch().use {
            openDestinations()
            tap(text(R.string.dest_x2chat_title))
            waitForText(text(R.string.dest_x2chat_waiting))
            val channelId = relay.confirmX2Chat()
            tickUntil(text(R.string.dest_success))
            assertRuleTo(channelId)
        }
    }

    @Test
    fun secondPhoneShowsItsInstructionsAndEndsOnItsDoneView() {
        signIn(); pair()
        launch().use {
            openDestinations()
            tap(text(R.string.dest_second_phone_title))
            waitForText(text(R.string.dest_second_phone_account, email))
            tap(text(R.string.dest_second_phone_i_installed))
            waitForText(text(R.string.dest_second_phone_done))
            tap(text(R.string.dest_back))
            waitForText(text(R.string.dest_wizard_subtitle))
            marked(R.string.dest_second_phone_title, true)
        }
    }

    @Test
    fun relayErrorShowsUnderTheFormAndARefusedTestSendIsTold() {
        signIn(); pair()
        launch().use {
            openDestinations()
            tap(text(R.string.dest_email_title))
            relay.reset() // the session the screen holds is no longer known to the relay
            tap(text(R.string.dest_email_connect))
            waitForText("Invalid token")
            compose.onNodeWithText(text(R.string.dest_email_connect)).assertExists()
            assertTrue(relay.channels().isEmpty())

            signIn()
            relay.failTestSends = true
            tap(text(R.string.dest_email_connect))
            waitForText(text(R.string.dest_success_test_failed))
            assertRuleTo(relay.channels().single().id)
        }
    }

    @Test
    fun x2chatOffersANewQrWhenOneExpiresAndAnAbandonedPairingStaysUnused() {
        signIn(); pair()
        launch().use {
            openDestinations()
            tap(text(R.string.dest_x2chat_title))
            waitForText(text(R.string.dest_x2chat_waiting))
            relay.expireX2Chat()
            tickUntil(text(R.string.dest_x2chat_expired))
            tap(text(R.string.dest_x2chat_new_qr))
            waitForText(text(R.string.dest_x2chat_waiting))
            // Left for the list: a confirmation that comes later gets no rule from the app.
            tap(text(R.string.dest_back))
            waitForText(text(R.string.dest_wizard_subtitle))
            relay.confirmX2Chat()
            repeat(20) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); Thread.sleep(50) }
            assertTrue(relay.rules().isEmpty())
            marked(R.string.dest_x2chat_title, false)
        }
    }
}
