package com.galrano.forwarder

import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README: the app against the stub relay, what it shows saved as PNG
 * files under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartAppTest : RelayTest() {
    @Test
    fun freshInstallLandsOnPairingAndPairedOneOnTheHomeTabs() {
        launch().use { scenario ->
            waitForText(text(R.string.ios_pair_title))
            screenshot(scenario, "1-fresh-install")
        }
        signIn()
        pair()
        launch().use { scenario ->
            waitForText(text(R.string.tab_messages))
            waitForText(text(R.string.main_stat_sent))
            screenshot(scenario, "2-home")
        }
    }
}
