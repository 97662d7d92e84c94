package com.prinorio.chat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.prinorio.keystore.AndroidKeyStoreStandIn
import com.prinorio.relay.RelayStub
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs MainActivity under Robolectric against the relay stub, which starts once per JVM on a free
 * loopback port; the app's settings point at it before the activity (and so the app's model) starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        AndroidKeyStoreStandIn.install()
        System.setProperty("prinorio.relay", origin)
        System.setProperty("prinorio.releaseConfig", "$origin/config.js")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val relay get() = Companion.relay

    fun relayLog(): List<String> = relay.log

    fun waitForText(text: String, substring: Boolean = true, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        val relay = RelayStub()
        val origin: String by lazy { relay.start() }
    }
}
