package com.prinorio.chat

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import com.prinorio.keystore.AndroidKeyStoreStandIn
import com.prinorio.relay.RelayStub
import org.junit.Rule
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        // FileProvider keeps its roots statically, from the sandbox's first test's data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val relay get() = Companion.relay

    fun relayLog(): List<String> = relay.log

    /** The app's one AppViewModel, as MainActivity reads it. */
    internal val chat get() = (compose.activity.application as ChatApplication).chat

    // Robolectric's clock stands still unless moved, and the reply's throttle waits on it.
    fun waitUntil(timeout: Long = 10_000, done: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    fun waitForText(text: String, substring: Boolean = true, present: Boolean = true, timeout: Long = 10_000) =
        waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == present }

    companion object {
        val relay = RelayStub()
        val origin: String by lazy { relay.start() }
    }
}
