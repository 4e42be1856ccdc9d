/*
 * Launches MainActivity against StubUpdateServer, which is started and stopped around each test,
 * and checks what the app shows for the app-update check and for fetching the latest firmware.
 * Each case points the server at a folder built from copies of its default files, edited where
 * needed, then launches a fresh activity and waits for the expected text. The firmware case first
 * serves a latest.json with a wrong hash and then the default files, both within the same
 * activity.
 */
package tr.com.aldalia.radarwash

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.aldalia.radarwash.stubs.StubUpdateServer
import java.io.File

/**
 * The app-update check and "Üreticiden çek", run from MainActivity against the update-server
 * stand-in (stubs/), which serves stubs/update-server/ or a folder a test makes from it.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateServerJobsTest {
    /**
     * The rule is empty because each case launches its own activity through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Before fun up() = StubUpdateServer.start()
    @After fun down() = StubUpdateServer.stop()

    /**
     * Waits up to 15 s for any node containing the text.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A copy of the served file at [path] under [dir], changed by [edit]. */
    private fun copy(dir: File, path: String, edit: ((String) -> String)? = null) {
        // copyTo does not overwrite, so each path can be copied into a given folder only once.
        val to = File(StubUpdateServer.DEFAULT_DIR, path).copyTo(File(dir, path))
        if (edit != null) to.writeText(edit(to.readText()))
    }

    @Test fun appUpdateCheckAtStart() {
        // use closes the scenario, so the next launch runs the app check again.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Yeni sürüm 0.2.11 (kod 15)")
            rule.onNodeWithText("Güncellemeyi indir").performScrollTo().performClick()
            // The download button must open the APK address with ACTION_VIEW.
            val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://updates.example/ota/radarwash-servis-0.2.11.apk", opened.dataString)
        }
        // a release that is not newer than the installed code 14
        val same = tmp.newFolder()
        // Lowers versionCode to 14, so the published release is no newer than the installed one.
        copy(same, "radarwash/app-latest.json") { it.replace("\"versionCode\": 15", "\"versionCode\": 14") }
        StubUpdateServer.serve(same)
        ActivityScenario.launch(MainActivity::class.java).use { waitFor("güncel sürüm — yayındaki 0.2.11 (kod 14)") }
        // no app-latest.json: 404
        StubUpdateServer.serve(tmp.newFolder())
        ActivityScenario.launch(MainActivity::class.java).use { waitFor("sürüm bildirimi yayında değil (app-latest.json yok)") }
    }

    @Test fun fetchLatestFirmwareFromTheServer() {
        // a latest.json whose sha256 is not the package's
        val bad = tmp.newFolder()
        copy(bad, "fw/firmware/ultrans-ota-1.5.2.llc1")
        // Every 64-character hex string, which here is the sha256, becomes zeros, so the package
        // no longer matches its declared hash.
        copy(bad, "fw/firmware/latest.json") { it.replace(Regex("[0-9a-f]{64}"), "0".repeat(64)) }
        StubUpdateServer.serve(bad)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("DEMO kartına bağlan").performClick()
            waitFor("Yazılım")
            rule.onNodeWithText("Yazılım").performClick()
            rule.onNodeWithText("Üreticiden çek").performClick()
            waitFor("Paket doğrulanamadı (sha256 tutmuyor) — kullanılmadı.")
            // Switches back to the default files; the same button then downloads and verifies the
            // package and shows the release details.
            StubUpdateServer.serve()
            rule.onNodeWithText("Üreticiden çek").performClick()
            waitFor("Yayın: 1.5.2 · 609 B · kanal product")
            for (shown in listOf("ULTRANS:OTA", "1.5.2", "6 × 64 B · 384 B", "latest.json (product)", "Ed25519 · anahtar 53545542 · 64 B"))
                rule.onNodeWithText(shown).assertExists()
        }
    }
}
