/*
 * Drives MainActivity under Robolectric with the Compose test APIs: it connects to the DEMO card,
 * clicks through each screen as a user would, then checks the DeviceViewModel's state. The main
 * looper is paused, so every action is followed by settle(), which advances the looper in steps
 * while background threads get real time. Each test starts with demo(), which resets the demo
 * EEPROM that lasts for the whole JVM, and most tests log in with login()'s PIN before protected
 * actions.
 */
package tr.com.aldalia.radarwash.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.MainActivity
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.protocol.ota.OtaOutcome
import tr.com.aldalia.radarwash.stubs.StubUpdateServer
import java.io.File
import java.time.Duration

/** Ekranların işleri, MainActivity'den DEMO kartıyla tıklanarak. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Called for every test instance before the activity rule runs, so the Yazılım screen has a
     * release server to fetch from.
     */
    init { StubUpdateServer.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each assertion sees the activity's current view model and its latest
     * UI state.
     */
    private val vm get() = ViewModelProvider(rule.activity)[DeviceViewModel::class.java]
    private val ui get() = vm.ui.value

    private fun settle(steps: Int = 20) {
        // Each step runs 100 ms of queued main-looper work and then sleeps 20 ms for coroutines on
        // other threads; 20 steps cover 2 s of looper time.
        repeat(steps) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        rule.waitForIdle()
    }

    private fun click(text: String, substring: Boolean = false) {
        // Anlamsal tıklama: alttaki bildirim şeridinin örttüğü düğmeler de tıklanır.
        rule.onAllNodes(hasText(text, substring) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    private fun demo() {
        DemoUltraLink.resetEeprom() // the DEMO card's EEPROM lives as long as the JVM
        settle()
        click("DEMO kartına bağlan")
        // Connecting takes longer, hence 30 steps.
        settle(30)
    }

    private fun login(pin: String = "123456") {
        click("PIN gir")
        rule.onNodeWithText("PIN").performTextInput(pin)
        click("Giriş")
        // Closes the dialog shown after Giriş.
        click("Tamam")
    }

    @Test fun startAndDemoConnect() {
        settle()
        rule.onNodeWithText("DEMO kartına bağlan").assertIsEnabled()
        assertTrue(ui.update.checked)
        demo()
        assertEquals(DeviceViewModel.Conn.DEMO, ui.conn)
        for (t in listOf("Saha", "Durum", "Servis", "Ayrıntı", "Yazılım")) rule.onNodeWithText(t).assertExists()
        rule.onNodeWithText("DEMO cihaz").assertExists()
        // The brand and model shown come from the identity read from the card.
        rule.onNodeWithText(ui.identity!!.nameplate.brandModel).assertExists()
    }

    @Test fun pinLoginChangeLogout() {
        demo()
        click("PIN gir")
        rule.onNodeWithText("PIN").performTextInput("123")
        // A three-digit PIN keeps Giriş disabled.
        rule.onNode(hasText("Giriş") and hasClickAction()).assertIsNotEnabled()
        rule.onNodeWithText("PIN").performTextReplacement("123456")
        click("Giriş")
        assertTrue(vm.session.value.open)
        click("PIN değiştir")
        rule.onNodeWithText("Eski PIN").performTextInput("123456")
        rule.onNodeWithText("Yeni PIN").performTextInput("654321")
        click("Değiştir")
        click("Oturumu kapat")
        assertFalse(vm.session.value.open)
        // Logging in with the new PIN shows that the change reached the card.
        login("654321")
        assertTrue(vm.session.value.open)
    }

    @Test fun durumEstopAndStopAck() {
        demo()
        login()
        click("Durum")
        click("Kilidi açmayı dene", substring = true)
        // Dene confirms the dialog opened by the button before it; substring matching lets that
        // button's label carry extra text.
        click("Dene")
        assertTrue(ui.log.any { "E-stop" in it || "ESTOP" in it })
        // The test expects lock 2 after the unlock attempt and 0 once the stop is acknowledged.
        assertEquals(2, ui.status?.lock)
        click("Durdurmayı onayla", substring = true)
        click("Dene")
        settle()
        assertEquals(0, ui.status?.lock)
    }

    @Test fun servisVariantTestModeRelayAndLayout() {
        demo()
        login()
        click("Servis")
        val was = ui.cfg?.variant
        // Selects whichever of C1 and PF1 is not current, so the variant changes from either
        // starting state.
        rule.onNodeWithText(if (was == "C1") "PF1" else "C1").performClick(); settle()
        click("Odaya yaz")
        click("Yaz ve yeniden başlat")
        // Writing restarts the card, so the test settles longer and expects the DEMO connection to
        // survive.
        settle(40)
        assertEquals(if (was == "C1") "PF1" else "C1", ui.cfg?.variant)
        assertEquals(DeviceViewModel.Conn.DEMO, ui.conn)
        // The restart may close the PIN session.
        if (!vm.session.value.open) login()
        // The first toggle on the screen switches test mode.
        rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick); settle()
        assertEquals(true, ui.testMode)
        // Parameter 25 gives the 1-based output that the hold button drives, hence outputs[ch -
        // 1].
        val ch = ui.params[25]!!
        rule.mainClock.advanceTimeBy(5_000); settle() // bildirim şeridi (snackbar) düğmeyi örtmesin
        rule.onNodeWithText("Basılı tut → çıkış açık").performScrollTo().performTouchInput { down(center) }
        settle(5)
        assertTrue(ui.outputs[ch - 1])
        // The button's text changes while it is held, so either text finds it for the release.
        rule.onNode(hasText("Basılı tut → çıkış açık") or hasText("AÇIK — bırakınca kapanır")).performTouchInput { up() }
        settle(5)
        assertFalse(ui.outputs[ch - 1])
        click("Darbe ver (2 sn)")
        assertTrue(ui.log.any { "Röle darbesi: çıkış $ch AÇIK" in it })
        click("Yerleşim")
        click("Karttan oku")
        assertNotNull(ui.layout)
        rule.onNodeWithText("W giriş (cm)").performTextReplacement("420")
        click("Yerleşimi yaz")
        // Yaz confirms the write dialog.
        click("Yaz")
        settle()
        assertEquals(420, ui.layout?.wIn)
        click("Fabrika yerleşimi")
        click("Fabrikaya dön")
        settle()
        // The factory layout only has to differ from the 420 written above.
        assertTrue(ui.layout?.wIn != 420)
    }

    @Test fun ayrintiRadarIoParamsEvents() {
        demo()
        login()
        click("Ayrıntı")
        rule.onNodeWithText("Kapı genişliği").assertExists()
        assertTrue(ui.radar.any { it.reading != null })
        // Test mode is switched on directly through the view model before the G/Ç tab is used.
        vm.setTestMode(true); settle()
        click("G/Ç")
        rule.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick); settle()
        assertTrue(ui.outputs.any { it })
        click("Parametre")
        // The first catalog parameter with max < 9000: max + 1 must be shown as out of range, and
        // max itself is written.
        val def = tr.com.aldalia.radarwash.protocol.ultrans.ParamCatalog.ALL.first { it.max < 9000 }
        click("${def.id}. ${def.name}")
        rule.onNodeWithText("Yeni değer", substring = true).performTextReplacement("${def.max + 1}")
        rule.onNodeWithText("Bu aralığın dışında", substring = true).assertExists()
        rule.onNodeWithText("Yeni değer", substring = true).performTextReplacement("${def.max}")
        click("Karta yaz")
        settle()
        assertEquals(def.max, ui.params[def.id])
        click("Olaylar")
        click("Yenile")
        assertTrue(ui.events.isNotEmpty())
    }

    @Test fun yazilimFileFetchTargetStartCancel() {
        demo()
        login()
        click("Yazılım")
        click("Dosyadan seç")
        // The path is resolved against the working directory, and the first .llc1 file found is
        // returned as the picked document.
        val pkg = File("stubs/update-server/fw/firmware").listFiles()!!.first { it.name.endsWith(".llc1") }
        val shadow = shadowOf(rule.activity)
        // The picker launch is captured and answered with that file's Uri, as if the user had
        // chosen it.
        val req = shadow.nextStartedActivityForResult
        shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pkg)))
        settle()
        // The package source is recorded as a file.
        assertEquals("dosya", vm.fw.value.pkgSource)
        click("Üreticiden çek")
        // Fetching from StubUpdateServer needs more settle time.
        settle(30)
        assertNotNull(vm.fw.value.release)
        click("Düğüm 2")
        assertEquals(2, vm.fw.value.target)
        click("Aktarımı başlat")
        // DEMO master'ı paketten eski: düğüm aktarımı kimlik aşamasında durur.
        assertTrue((vm.fw.value.outcome as OtaOutcome.Failed).reason.startsWith("önce MASTER"))
    }

    @Test fun sahaRecordingAndDisconnect() {
        demo()
        // FileProvider caches its roots statically; each Robolectric test has another filesDir.
        (ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache")).clear()
        click("Kaydı başlat")
        assertTrue(ui.recActive)
        val lines = ui.recLines
        rule.onNodeWithText("Saha notu").performScrollTo().performTextInput("köpük testi")
        click("İşaret ekle")
        // A mark adds at least one recorded line.
        assertTrue(ui.recLines > lines)
        click("Kaydı durdur")
        assertFalse(ui.recActive)
        click("Paylaş")
        val sent = shadowOf(rule.activity).nextStartedActivity
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        rule.onNodeWithContentDescription("Bağlantıyı kes").performClick()
        settle()
        assertEquals(DeviceViewModel.Conn.OFF, ui.conn)
        // Disconnecting clears the identity and brings the connect button back.
        assertNull(ui.identity)
        rule.onNodeWithText("DEMO kartına bağlan").assertExists()
    }
}
