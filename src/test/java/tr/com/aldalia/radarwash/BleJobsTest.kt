/*
 * Runs the app's Bluetooth jobs end to end through MainActivity's Compose screen against StubCard,
 * which is installed before the activity rule starts the activity. Every step goes through the run
 * helper, which advances Robolectric's paused main looper and sleeps briefly so threads off the
 * main looper can answer. await polls the screen on top of run and fails with all visible text,
 * and click, resume and connect build on both. The tests cover the readiness blocker, scan order,
 * connecting and polling, failed and dropped links, a variant write that reboots the card, and a
 * firmware transfer from a picked file.
 */
package tr.com.aldalia.radarwash

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tr.com.aldalia.radarwash.protocol.ota.Llc1
import tr.com.aldalia.radarwash.stubs.StubCard

/** The BLE jobs, run from MainActivity against the stand-in bench card (stubs/StubCard). */
@RunWith(RobolectricTestRunner::class)
class BleJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs when JUnit builds the test instance, before the rule launches MainActivity, so the card
     * is already present when the app first starts.
     */
    init { StubCard.install(app) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /** Lets the app and the card run: Robolectric's clock in 20 ms steps, a little wall time each. */
    private fun run(ms: Long) {
        // The step count uses integer division, so run(100) is 5 steps (100 ms of looper time and
        // about 10 ms of wall time), and any value below 20 ms advances nothing.
        repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(2) }
        rule.waitForIdle()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Collects the text of every node that has any; it is used only to show the screen in await's
     * failure message.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    /**
     * Checks the screen first, then advances 100 ms at a time; with the default 20_000 that is up
     * to 200 rounds before the check fails.
     */
    private fun await(text: String, ms: Long = 20_000) {
        var t = 0L
        while (!shown(text)) {
            check(t < ms) { "'$text' not shown; screen: ${texts()}" }
            run(100); t += 100
        }
    }

    private fun click(text: String, substring: Boolean = true) {
        // Takes the first match. The scroll is wrapped in runCatching because performScrollTo
        // throws when the node has no scrollable parent, and the click should happen either way.
        rule.onAllNodesWithText(text, substring = substring)[0].apply { runCatching { performScrollTo() } }.performClick()
        run(100)
    }

    /** The user comes back to the app (e.g. from Settings): the blocker is computed again. */
    private fun resume() {
        // Stepping down to STARTED and back to RESUMED pauses and resumes the activity, which
        // makes the app compute the blocker again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        run(100)
    }

    /**
     * Returns only once the Yazılım tab shows, that is, once the connected screen is up.
     */
    private fun connect() {
        click("Kartları tara")
        await(StubCard.NAME)
        click(StubCard.NAME)
        await("Yazılım")
    }

    @Test fun readinessHint() {
        val scanPerms = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // With both permissions denied, resuming must show the permission hint, and the grant
        // button must request exactly these two.
        shadowOf(app).denyPermissions(*scanPerms)
        resume()
        await("Yakındaki cihazlar için izin gerekli")
        click("İzin ver")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(scanPerms.toList(), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*scanPerms)
        // IntArray(2) holds two zeros, and zero is PackageManager.PERMISSION_GRANTED, so the
        // activity is told that both were granted.
        rule.activity.onRequestPermissionsResult(asked.requestCode, scanPerms, IntArray(2))
        await("Kartları tara")

        val adapter = (app.getSystemService(Application.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With the adapter off, the Bluetooth-off hint shows and the scan button is hidden.
        shadowOf(adapter).setEnabled(false)
        resume()
        await("Bluetooth kapalı")
        assertFalse(shown("Kartları tara"))
        shadowOf(adapter).setEnabled(true)

        // Location services matter only below Android 12.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // At the runner's SDK level, a disabled location service does not block scanning.
        resume()
        await("Kartları tara")
        // Pretends to run on SDK 30, where location off must block; the finally puts 35 back even
        // if the await fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            resume()
            await("Konum servisi kapalı")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        resume()
        await("Kartları tara")
        assertFalse(shown("izin gerekli") || shown("kapalı"))
    }

    @Test fun scanListsLikelyCardsFirst() {
        click("Kartları tara")
        await(StubCard.OTHER_NAME)
        // A smaller top bound means higher on screen, so the card must be listed above the other
        // device.
        val top = { name: String -> rule.onAllNodesWithText(name)[0].fetchSemanticsNode().boundsInRoot.top }
        // The other device is heard louder, yet the card comes first.
        assertTrue(top(StubCard.NAME) < top(StubCard.OTHER_NAME))
    }

    @Test fun connectsAndPollsOverBle() {
        connect()
        await("0.31-demo")
        for (tab in listOf("Saha", "Durum", "Servis", "Ayrıntı")) assertTrue(tab, shown(tab))
        // Snapshot of the card's command counter; three seconds later at least three more commands
        // must have arrived.
        val before = StubCard.commands
        run(3_000)
        assertTrue("polling", StubCard.commands >= before + 3)
    }

    @Test fun deviceWithoutTheBridgeFailsToConnect() {
        click("Kartları tara")
        await(StubCard.OTHER_NAME)
        click(StubCard.OTHER_NAME)
        // Allows up to 15 s for the failure, and the connecting text must not be left behind.
        await("Bağlanamadı", 15_000)
        assertFalse(shown("Bağlanıyor…"))
    }

    @Test fun dropReturnsToConnectScreenUnlessAsked() {
        connect()
        // An unrequested drop shows the lost-link notice and then the scan screen. A drop asked
        // for with the disconnect button shows only the closed notice and leaves the card
        // unlinked.
        StubCard.dropLink()
        await("Bağlantı koptu")
        await("Kartları tara")
        connect()
        rule.onAllNodesWithContentDescription("Bağlantıyı kes")[0].performClick()
        await("Bağlantı kapatıldı")
        assertFalse(shown("Bağlantı koptu"))
        assertFalse(StubCard.linked)
    }

    @Test fun hwVariantRebootReconnectsToTheSameCard() {
        connect()
        click("Servis")
        // Exact match, so only the node whose whole text is PF1 is clicked.
        click("PF1", substring = false)
        click("Odaya yaz")
        click("Yaz ve yeniden başlat")
        await("Kart yeniden başlıyor")
        run(1_000)
        assertFalse(StubCard.linked)
        var t = 0
        // Waits at most 100 rounds of 100 ms for the card to link again.
        while (!StubCard.linked) { check(t++ < 100) { "no reconnect" }; run(100) }
        run(2_000)
        // Read back from the card: PF1 is now the current variant.
        rule.onAllNodesWithText("Odaya yaz")[0].assertIsNotEnabled()
        // The reboot's drop was expected; the next one is not.
        assertFalse(shown("Bağlantı koptu"))
        StubCard.dropLink()
        await("Bağlantı koptu")
    }

    @Test fun masterUpdateFromUnsignedFileOnBenchCard() {
        connect()
        click("Yazılım")
        // Writes a .llc1 file that holds a 4096-byte image reporting version 0.32.
        val file = File(tmp.root, "ultrans-0.32.llc1").apply { writeBytes(Llc1.file(Llc1.image("0.32", size = 4096), verText = "0.32")) }
        click("Dosyadan seç")
        // Takes the picker intent the app started and answers it with the file's URI, as a
        // document picker would.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        await("İMZASIZ (yalnız tezgâh)")

        click("Aktarımı başlat")
        await("blok aktarımı", 30_000)
        // Cancels during the block transfer; afterwards the card must still report its old
        // firmware.
        click("İptal et")
        await("kullanıcı iptal etti", 30_000)
        await("FW 0.31-demo", 30_000)

        // A second start on the same file runs to the end, and the card then reports 0.32.
        click("Aktarımı başlat")
        await("Sonuç: başarılı · sürüm 0.32 karttan doğrulandı", 60_000)
        await("FW 0.32", 30_000)
    }
}
