package com.prinorio.chat

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import android.graphics.Bitmap
import java.io.File
import org.junit.Test

/**
 * The README's start command (not a test; surefire's name patterns leave it out): starts the relay
 * stub, launches MainActivity under Robolectric against it and prints the first screen's texts.
 */
class AppLauncher : AppTest() {
    @Test
    fun start() {
        println("relay stub: $origin")
        compose.waitUntil(15_000) { !compose.activity.chat().ui.restoring }
        compose.waitForIdle()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.children.flatMap(::texts)
        println("first screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        // Robolectric draws pixels only in its native graphics mode; the default mode gives none.
        runCatching {
            val file = File("target/first-screen.png")
            file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }.onFailure { println("no screenshot in this graphics mode: ${it.message}") }
    }

    private fun MainActivity.chat() = (application as ChatApplication).chat
}
