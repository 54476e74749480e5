package com.galrano.forwarder

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.galrano.forwarder.service.ForwarderService
import com.galrano.forwarder.ui.screens.destination.DestinationScreen
import com.galrano.forwarder.ui.screens.devices.AddDeviceScreen
import com.galrano.forwarder.ui.screens.devices.DevicesScreen
import com.galrano.forwarder.ui.screens.history.HistoryMode
import com.galrano.forwarder.ui.screens.history.HistoryScreen
import com.galrano.forwarder.ui.screens.login.LoginScreen
import com.galrano.forwarder.ui.screens.main.MainScreen
import com.galrano.forwarder.ui.screens.messages.MessagesScreen
import com.galrano.forwarder.ui.screens.pair.PairScreen
import com.galrano.forwarder.ui.screens.settings.SettingsScreen
import com.galrano.forwarder.ui.theme.ForwarderTheme
import kotlinx.coroutines.flow.first

/** Where the app is: the pairing landing, sign-in, the home tabs, or a screen opened from them. */
private sealed interface Route {
    data object Pair : Route
    data object Login : Route
    data object Home : Route
    data class History(val mode: HistoryMode) : Route
    data object Destinations : Route
    data object AddDevice : Route
}

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ForwarderTheme {
                Surface(Modifier.fillMaxSize()) { ForwarderNav() }
            }
        }
    }
}

@Composable
private fun ForwarderNav() {
    val app = ForwarderApp.instance
    var route by remember { mutableStateOf<Route?>(null) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // A paired device lands on the home tabs, with forwarding running when the sender is on;
        // everyone else lands on pairing.
        val paired = app.prefs.paired.first()
        if (paired && app.prefs.senderEnabled.first()) ForwarderService.start(app)
        route = if (paired) Route.Home else Route.Pair
    }
    val home = { route = Route.Home }
    BackHandler(enabled = route is Route.History || route is Route.Destinations || route is Route.AddDevice) { home() }
    BackHandler(enabled = route == Route.Login) { route = Route.Pair }
    val r = route ?: return
    ScreenScope(if (r == Route.Home) tab else r) {
        when (r) {
            Route.Pair -> PairScreen(
                onPaired = { tab = 0; home() },
                onSkip = home,
                onLogin = { route = Route.Login },
            )
            Route.Login -> LoginScreen(
                onLoggedIn = { alreadyPaired -> route = if (alreadyPaired) Route.Home else Route.Pair },
                onScanQrInstead = { route = Route.Pair },
            )
            Route.Home -> HomeTabs(tab, { tab = it }) { route = it }
            is Route.History -> HistoryScreen(mode = r.mode, onBack = home)
            Route.Destinations -> DestinationScreen(onDone = home)
            Route.AddDevice -> AddDeviceScreen(onClose = home, onPaired = home)
        }
    }
}

/**
 * Gives the screen shown for [key] its own view models, cleared when it leaves, as a navigation
 * host does: each visit of a screen starts from a fresh view model.
 */
@Composable
private fun ScreenScope(key: Any, content: @Composable () -> Unit) {
    val owner = remember(key) {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}

@Composable
private fun HomeTabs(tab: Int, onTab: (Int) -> Unit, go: (Route) -> Unit) {
    val tabs = listOf(
        R.string.tab_dashboard to Icons.Outlined.Dashboard,
        R.string.tab_messages to Icons.Outlined.Forum,
        R.string.tab_devices to Icons.Outlined.PhoneAndroid,
        R.string.tab_settings to Icons.Outlined.Settings,
    )
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { onTab(i) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                0 -> MainScreen(
                    onUnpair = { go(Route.Pair) },
                    onSentClick = { go(Route.History(HistoryMode.SENT)) },
                    onFailedClick = { go(Route.History(HistoryMode.FAILED)) },
                    onQueuedClick = { go(Route.History(HistoryMode.PENDING)) },
                    onChartClick = { onTab(1) },
                    onSettingsClick = { onTab(3) },
                )
                1 -> MessagesScreen()
                2 -> DevicesScreen(onAddDevice = { go(Route.AddDevice) })
                else -> SettingsScreen(
                    onSignedOut = { go(Route.Login) },
                    onPairRequested = { go(Route.Pair) },
                    onDestinations = { go(Route.Destinations) },
                )
            }
        }
    }
}
