/*
 * Boots the whole app against a StubBackend to show its first screen. The server starts on a free
 * local port, the app's saved base URL is pointed at it and the API clients are rebuilt, then
 * MainActivity launches under Compose's test rule. It prints every text on the first screen
 * depth-first and renders the window's decor view into a PNG. Native graphics mode lets that
 * drawing produce real pixels.
 */
package com.landario.hub.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.MainActivity
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.HubRuntimeConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.StubBackend
import java.io.File

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`; not part of the test run): starts
 * the backend stand-in from stubs/, points the app's server setting at it, boots the app in
 * Robolectric from its manifest (HubApplication, then MainActivity), prints the text of the first
 * screen and saves a screenshot of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = StubBackend()
        // Port 0 lets the system choose a free port, which start returns.
        val port = backend.start(0)
        HubRuntimeConfig.setBaseUrl(ApplicationProvider.getApplicationContext(), "http://127.0.0.1:$port/")
        // Rebuilt so the clients use the newly saved base URL and not one read earlier.
        ApiClient.rebuildClients()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println("Landario Hub started (backend stand-in at http://127.0.0.1:$port/). First screen:")
            // The unmerged tree keeps each text node separate, so nested texts print one per line.
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val shot = File("target/start-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size. The quality argument has no
                // effect on PNG output, which is lossless.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${shot.absolutePath}")
        }
        backend.stop()
    }

    /**
     * Collects the node's own Text values, then its children's, recursively in pre-order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
