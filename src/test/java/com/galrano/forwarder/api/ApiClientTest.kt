package com.galrano.forwarder.api

import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.model.LoginRequest
import com.galrano.forwarder.model.LogoutRequest
import com.galrano.forwarder.util.humanizeError
import com.galrano.forwarder.util.serverMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.ServerSocket

class ApiClientTest : RelayTest() {
    private fun <T : Throwable> fails(type: Class<T>, call: suspend () -> Unit): T =
        assertThrows(type) { runBlocking { call() } }

    private suspend fun tokens() = app.prefs.jwt.first() to app.prefs.refreshToken.first()

    @Test
    fun expiredJwtIsRefreshedOnceAndSavedAndARevokedRefreshGivesThe401() = runBlocking {
        signIn()
        val old = tokens()
        relay.expireJwts()
        assertEquals("ann@example.com", app.api.viewer().me().data!!.user.email)
        val fresh = tokens()
        assertNotEquals(old.first, fresh.first)
        assertNotEquals(old.second, fresh.second)
        assertNotNull(fresh.second)
        app.api.viewer().me()
        assertEquals(fresh, tokens())

        // A new token that is already expired too: one refresh, then the 401 goes to the caller.
        relay.jwtTtlMs = 0
        relay.expireJwts()
        assertEquals(401, fails(HttpException::class.java) { app.api.viewer().me() }.code())
        val once = tokens()
        assertNotEquals(fresh.second, once.second)

        app.api.viewerFor(relay.baseUrl).logout(LogoutRequest(once.second!!))
        assertEquals(401, fails(HttpException::class.java) { app.api.viewer().me() }.code())
        assertEquals(once, tokens())
    }

    @Test
    fun serverMessageReadsEachErrorFormAndHumanizeErrorFallsBackOffline() = runBlocking {
        signIn()
        val wrong = fails(HttpException::class.java) {
            app.api.viewerFor(relay.baseUrl).login(LoginRequest("ann@example.com", "wrong"))
        }
        assertEquals("Invalid email or password", serverMessage(wrong))
        val plain = fails(HttpException::class.java) { app.api.viewer().testChannel(999) }
        // The error body reads once, so humanizeError gets an exception of its own.
        assertEquals("Channel not found", plain.humanizeError(R.string.login_error_connection))
        fun body(json: String) = HttpException(
            Response.error<Any>(400, ResponseBody.create(MediaType.get("application/json"), json)),
        )
        assertEquals("Slow down", serverMessage(body("""{"success":false,"message":"Slow down"}""")))
        assertNull(serverMessage(body("""{"success":false}""")))

        val closed = ServerSocket(0).use { it.localPort }
        app.prefs.setServerUrl("http://127.0.0.1:$closed")
        val offline = fails(IOException::class.java) { app.api.viewer().me() }
        assertEquals(text(R.string.login_error_connection), humanizeError(offline, R.string.login_error_connection))
    }
}
