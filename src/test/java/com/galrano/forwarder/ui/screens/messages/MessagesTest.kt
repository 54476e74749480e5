package com.galrano.forwarder.ui.screens.messages

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.galrano.forwarder.R
import com.galrano.forwarder.RelayTest
import com.galrano.forwarder.model.IncomingSmsRequest
import com.galrano.forwarder.model.PairCompleteRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Instant
import java.util.concurrent.TimeUnit

@Config(qualifiers = "w360dp-h1000dp")
class MessagesTest : RelayTest() {
    private val now = Instant.now().toEpochMilli()

    /** Uploads through this phone's key; [device] may name another device of the account. */
    private fun upload(type: String, sender: String, content: String, ageMin: Long, device: String = "dev-1") = runBlocking {
        app.api.api().uploadSms(IncomingSmsRequest(device, type, sender, content, now - ageMin * 60_000))
    }

    /** A second phone of the account, "Galaxy Tab" (dev-2). */
    private fun pairTablet() = runBlocking {
        val init = app.api.viewer().pairInit().data!!
        app.api.pairingApi(relay.baseUrl).pairComplete(
            PairCompleteRequest(init.code, init.token, "dev-2", "SM-X200", "Galaxy Tab", "14", "3.11.3", "qr"),
        )
    }

    private val unreachable = "http://127.0.0.1:1"
    private fun server(url: String) = runBlocking { app.prefs.setServerUrl(url) }

    private fun MessagesViewModel.until(cond: (MessagesUiState) -> Boolean) {
        repeat(1000) {
            if (cond(state.value)) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out in ${state.value}")
    }

    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun listSearchAndFiltersThroughTheApp() {
        signIn()
        pair()
        pairTablet()
        upload("sms", "Bank", "Your code 1234", 30)
        upload("push", "Alice", "See you at noon", 20)
        upload("sms", "Mom", "Call me", 10, device = "dev-2")
        launch().use {
            waitForText(text(R.string.tab_messages))
            compose.onNodeWithText(text(R.string.tab_messages)).performClick()
            waitForText("Your code 1234")
            waitForText(text(R.string.messages_week_subtitle, 3))

            compose.onNodeWithText(text(R.string.messages_filter_push)).performClick()
            waitGone("Call me")
            compose.onNodeWithText("See you at noon").assertExists()
            compose.onNodeWithText(text(R.string.messages_filter_all)).performClick()

            waitForText(text(R.string.messages_all_devices))
            compose.onNodeWithText(text(R.string.messages_all_devices)).performClick()
            compose.onNode(hasText("Galaxy Tab") and hasClickAction()).performClick()
            waitGone("Your code 1234")
            compose.onNodeWithText("Call me").assertExists()
            compose.onNode(hasText("Galaxy Tab") and hasClickAction()).performClick()
            compose.onNodeWithText(text(R.string.messages_all_devices)).performClick()
            waitForText("Your code 1234")

            compose.onNode(hasSetTextAction()).performTextInput("noon")
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            waitGone("Call me")
            compose.onNodeWithText("See you at noon").assertExists()
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.onNodeWithContentDescription(text(R.string.messages_search_clear)).performClick()
            waitForText("Call me")

            compose.onNode(hasSetTextAction()).performClick()
            waitForText(text(R.string.messages_history_title))
            compose.onNodeWithText("noon").performClick()
            waitGone("Call me")
        }
    }

    @Test
    fun pagingSortAndDeviceFilter() {
        signIn()
        pair()
        pairTablet()
        for (i in 1..54) upload("sms", "S$i", "m$i", 1000L - i)
        upload("sms", "Tab", "from the tablet", 2000, device = "dev-2")
        val vm = MessagesViewModel()
        vm.until { it.items.size == 50 && it.byDay.isNotEmpty() }
        assertEquals(55, vm.state.value.total)
        assertEquals("m54", vm.state.value.items.first().content)

        server(unreachable)
        vm.loadMore()
        vm.until { it.loadMoreFailed }
        assertEquals(50, vm.state.value.items.size)
        server(relay.baseUrl)
        vm.loadMore()
        vm.until { it.items.size == 55 && !it.loadingMore }
        assertFalse(vm.state.value.loadMoreFailed)
        vm.loadMore()
        assertFalse(vm.state.value.loadingMore)

        vm.setTypeFilter(TypeFilter.PUSH)
        assertFalse(vm.state.value.refreshing)
        vm.setSort(SortOrder.OLDEST)
        assertTrue(vm.state.value.refreshing)
        vm.until { !it.refreshing }
        assertEquals("from the tablet", vm.state.value.items.first().content)
        assertTrue(DeviceOption("dev-2", "Galaxy Tab") in vm.state.value.availableDevices)
        vm.setDeviceFilter(DeviceOption("dev-2", "Galaxy Tab"))
        vm.until { !it.refreshing && it.items.size == 1 }
        vm.setDeviceFilter(DeviceOption("dev-2", "another label"))
        assertFalse(vm.state.value.refreshing)

        server(unreachable)
        vm.refresh()
        vm.until { !it.refreshing }
        assertEquals(text(R.string.messages_load_error), vm.state.value.error)
        assertFalse(vm.state.value.loadMoreFailed)
    }

    @Test
    fun debouncedSearchAndHistory() {
        signIn()
        pair()
        upload("sms", "Bank", "Your code 1234", 30)
        upload("push", "Alice", "See you at noon", 20)
        val vm = MessagesViewModel()
        vm.until { it.items.size == 2 }

        vm.setQuery("n")
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        vm.setQuery("no")
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS)
        assertFalse(vm.state.value.refreshing)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(vm.state.value.refreshing)
        vm.until { !it.refreshing }
        assertEquals(listOf("See you at noon"), vm.state.value.items.map { it.content })
        // A full reload remembers its query of two characters or more.
        vm.until { it.searchHistory == listOf("no") }
        vm.setQuery("no")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertFalse(vm.state.value.refreshing)

        vm.commitQuery("code")
        vm.until { !it.refreshing && it.items.map { m -> m.content } == listOf("Your code 1234") }
        assertEquals(listOf("code", "no"), vm.state.value.searchHistory)
        vm.commitQuery("1234")
        vm.until { it.searchHistory == listOf("1234", "code", "no") }
        vm.removeSearchEntry("code")
        vm.until { it.searchHistory == listOf("1234", "no") }
        vm.clearSearchHistory()
        vm.until { it.searchHistory.isEmpty() }
    }
}
