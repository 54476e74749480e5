package com.galrano.forwarder.ui.screens.login

import android.os.Looper
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.model.LoginRequest
import com.galrano.forwarder.model.RefreshRequest
import com.galrano.forwarder.model.SignupRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** Sign-up, log-in with and without 2FA, sign-out and account deletion, against the stub relay. */
class SignInTest : RelayTest() {
    private val email = "ann@example.com"
    private val pw = "secret123"

    private fun account(twoFactor: Boolean = false) = runBlocking {
        app.api.viewerFor(relay.baseUrl).signup(SignupRequest(email, pw, "Ann"))
        relay.setTwoFactor(email, twoFactor)
    }

    /** HTTP status of [call] against the relay, 200 when it succeeds. */
    private fun status(call: suspend () -> Any?): Int =
        try { runBlocking { call() }; 200 } catch (e: HttpException) { e.code() }

    private fun relayLogin() = status { app.api.viewerFor(relay.baseUrl).login(LoginRequest(email, pw)) }

    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    private fun clickInDialog(id: Int) {
        val button = hasText(text(id)) and hasAnyAncestor(isDialog())
        compose.waitUntil(10_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
    }

    /** From the pairing landing to the filled-in login form, the server typed under "Change server". */
    private fun openLoginForm(signup: Boolean = false) {
        waitForText(text(R.string.pair_error_not_logged_in_action))
        click(R.string.pair_error_not_logged_in_action)
        waitForText(text(R.string.ios_login_subtitle))
        if (signup) {
            click(R.string.signup_switch_link)
            compose.onNodeWithText(text(R.string.signup_name)).performTextInput("Ann")
        }
        compose.onNodeWithText(text(R.string.login_email)).performTextInput(email)
        compose.onNodeWithText(text(if (signup) R.string.signup_password_hint else R.string.login_password))
            .performTextInput(pw)
        click(R.string.login_change_server)
        compose.onNodeWithText("https://relay-server.example").performScrollTo().performTextReplacement(relay.baseUrl)
    }

    private fun assertSignedIn() = runBlocking {
        val p = app.prefs
        assertNotNull(p.jwt.first())
        assertEquals(email, p.userEmail.first())
        assertEquals("Ann", p.userName.first())
        assertEquals("Ann's team", p.tenantName.first())
        assertEquals("free", p.tenantPlan.first())
        assertEquals(relay.baseUrl, p.serverUrl.first())
    }

    private fun openSettings() {
        waitForText(text(R.string.tab_settings))
        compose.onAllNodesWithText(text(R.string.tab_settings)).filterToOne(isSelectable()).performClick()
        waitForText(text(R.string.settings_delete_account))
    }

    private fun assertSignedOutOnLogin() {
        waitForText(text(R.string.ios_login_subtitle))
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.ios_login_subtitle)).assertExists()
        assertNull(runBlocking { app.prefs.jwt.first() })
        assertFalse(runBlocking { app.prefs.paired.first() })
    }

    @Test
    fun signUpWithNameLandsOnPairingSignedIn() {
        launch().use {
            openLoginForm(signup = true)
            click(R.string.signup_submit)
            waitForText(text(R.string.pair_self_title))
        }
        assertSignedIn()
        assertEquals(200, relayLogin())
    }

    @Test
    fun logInLandsOnPairingSignedIn() {
        account()
        launch().use {
            openLoginForm()
            click(R.string.login_submit)
            waitForText(text(R.string.pair_self_title))
        }
        assertSignedIn()
    }

    @Test
    fun twoFactorLogInAsksForTheMailedCodeAndCancelGoesBack() {
        account(twoFactor = true)
        launch().use {
            openLoginForm()
            click(R.string.login_submit)
            waitForText(text(R.string.login_2fa_title))
            compose.onNodeWithText(text(android.R.string.cancel)).performScrollTo().performClick()
            waitForText(email)
            click(R.string.login_submit)
            waitForText(text(R.string.login_2fa_title))
            compose.onNodeWithText(text(R.string.login_2fa_code)).performTextInput(relay.lastTwoFactorCode(email)!!)
            click(R.string.login_2fa_submit)
            waitForText(text(R.string.pair_self_title))
        }
        assertSignedIn()
    }

    @Test
    fun signOutEndsTheSessionOnTheRelayAndReturnsToLogin() {
        account()
        launch().use {
            openLoginForm()
            click(R.string.login_submit)
            waitForText(text(R.string.pair_self_title))
            click(R.string.ios_pair_skip)
            openSettings()
            val refresh = runBlocking { app.prefs.refreshToken.first() }!!
            click(R.string.ios_settings_logout)
            clickInDialog(R.string.settings_signout)
            assertSignedOutOnLogin()
            assertEquals(401, status { app.api.viewerFor(relay.baseUrl).refresh(RefreshRequest(refresh)) })

            // Signing in again (the server typed before is kept) reaches Settings, which stays.
            compose.onNodeWithText(text(R.string.login_email)).performTextInput(email)
            compose.onNodeWithText(text(R.string.login_password)).performTextInput(pw)
            click(R.string.login_submit)
            waitForText(text(R.string.pair_self_title))
            click(R.string.ios_pair_skip)
            openSettings()
            compose.waitForIdle()
            compose.onNodeWithText(text(R.string.settings_delete_account)).assertExists()
        }
    }

    @Test
    fun deleteAccountShowsARefusalThenDeletesAndSignsOut() {
        signIn(email, pw)
        pair()
        relay.refuseDeletion = "Cancel your subscription first"
        launch().use {
            openSettings()
            click(R.string.settings_delete_account)
            clickInDialog(R.string.ios_delete)
            waitForText("Cancel your subscription first")
            compose.onNode(hasText("Cancel your subscription first") and hasAnyAncestor(isDialog())).assertExists()
            assertNotNull(runBlocking { app.prefs.jwt.first() })
            assertEquals(200, relayLogin())

            relay.refuseDeletion = null
            clickInDialog(R.string.ios_delete)
            assertSignedOutOnLogin()
        }
        assertEquals(401, relayLogin())
    }

    private fun LoginViewModel.await(): LoginUiState {
        val end = System.currentTimeMillis() + 10_000
        while (state.value.loading) {
            check(System.currentTimeMillis() < end) { "still loading" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return state.value
    }

    @Test
    fun credentialErrorsAndAnUnreachableServerKeepTheTypedServer() {
        account()
        val vm = LoginViewModel()
        vm.login(email, "wrong-password", relay.baseUrl)
        assertEquals(text(R.string.login_error_invalid), vm.await().error)
        vm.signup(email, pw, "", relay.baseUrl)
        assertEquals(text(R.string.signup_error_taken), vm.await().error)

        val dead = "http://127.0.0.1:1"
        vm.login(email, pw, dead)
        assertEquals(text(R.string.login_error_connection), vm.await().error)
        assertEquals(dead, runBlocking { vm.currentServerUrl() })
    }

    @Test
    fun twoFactorWrongCodeKeepsTheStepExpiredChallengeGoesBackAndPairedGoesHome() {
        account(twoFactor = true)
        val vm = LoginViewModel()
        vm.login(email, pw, relay.baseUrl)
        assertTrue(vm.await().requires2fa)
        val code = relay.lastTwoFactorCode(email)!!
        vm.submit2fa(if (code == "000000") "111111" else "000000")
        vm.await().let {
            assertTrue(it.requires2fa)
            assertEquals(text(R.string.login_2fa_invalid), it.error)
        }
        relay.expireChallenges()
        vm.submit2fa(code)
        vm.await().let {
            assertFalse(it.requires2fa || it.success)
            assertNull(it.challengeToken)
            assertNotNull(it.error)
        }

        runBlocking { app.prefs.savePairing(relay.baseUrl, "key", 1, "dev-1") }
        vm.login(email, pw, relay.baseUrl)
        assertTrue(vm.await().requires2fa)
        vm.submit2fa(relay.lastTwoFactorCode(email)!!)
        vm.await().let { assertTrue(it.success && it.alreadyPaired) }
    }
}
