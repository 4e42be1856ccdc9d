/*
 * Stand-in for the Android host: starts the app the way a phone does (MainActivity), under
 * Robolectric, with the stand-in card (StubCard) and the stand-in update server
 * (StubUpdateServer) up. Run by the README's start command; not a test of the app.
 *
 *   -Dstart.clicks="DEMO;Servis"   texts to click, in order, once the screen has settled
 *   -Dstart.png=target/screen.png  where the picture of the screen goes
 */
package tr.com.aldalia.radarwash.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tr.com.aldalia.radarwash.MainActivity
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init {
        StubUpdateServer.start()
        StubCard.install(ApplicationProvider.getApplicationContext<Application>())
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        settle()
        for (text in System.getProperty("start.clicks").orEmpty().split(';').filter { it.isNotBlank() }) {
            println("» $text")
            rule.onAllNodesWithText(text.trim(), substring = true)[0].performClick()
            settle()
        }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        val out = File(System.getProperty("start.png") ?: "target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath}")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
    }

    private fun settle() {
        // The app's coroutines run on the paused main looper (and on IO threads): let both go on.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30) }
        rule.waitForIdle()
    }
}
