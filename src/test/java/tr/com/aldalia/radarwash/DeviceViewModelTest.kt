/*
 * Exercises DeviceViewModel directly, with no UI, against the DEMO card from DemoUltraLink. Each
 * test resets the demo card's EEPROM and connects, calls an action, advances the paused main
 * looper so viewModelScope work finishes, then reads the ui or fw state. A check made right after
 * a call, with no run in between, shows an input the view model rejects itself before anything
 * reaches the card. Firmware work runs off the main thread, so the tests wait for it with until
 * rather than a fixed run.
 */
package tr.com.aldalia.radarwash

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.protocol.ota.Llc1
import tr.com.aldalia.radarwash.protocol.ota.OtaOutcome
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.YerlesimLogic

/** DeviceViewModel's jobs, driven on the DEMO card; viewModelScope runs on the paused main looper. */
@RunWith(RobolectricTestRunner::class)
class DeviceViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so each test gets its own view model.
     */
    private val vm = DeviceViewModel(app)
    /**
     * These are getters, so each use reads the state's current value rather than one captured
     * earlier.
     */
    private val ui get() = vm.ui.value
    private val fw get() = vm.fw.value

    /**
     * Only advances the looper's clock; no wall time passes, so work on other threads may not have
     * moved.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the looper in 20 ms steps with some wall time each, for work off the main thread. */
    private fun until(what: String, done: () -> Boolean) {
        var t = 0
        // At most 1000 rounds, which is 20 s of looper time and about 5 s of wall time, before it
        // fails with the given text.
        while (!done()) { check(t++ < 1_000) { what }; Thread.sleep(5); run(20) }
    }

    /** Connects the DEMO card and lets the first read finish. */
    private fun demo() { DemoUltraLink.resetEeprom(); vm.connectDemo(); run(6_000) }

    private fun login(pin: String = "123456") { vm.login(pin); run(1_000) }

    @Test fun connectReadsThenPolls() {
        demo()
        with(ui) {
            assertEquals(DeviceViewModel.Conn.DEMO, conn)
            assertTrue(banner.toString(), "ULTRANS FW 0.31-demo" in banner)
            assertEquals("FW 0.31-demo", identity!!.nameplate.firmwareVersion)
            assertEquals("MASTER", cfg!!.role)
            assertEquals(false, testMode)
            assertEquals(listOf(false, false, false, false), outputs)
            assertEquals(true, pinAssigned)
            assertTrue(paramCount > 0 && params.size == paramCount)
            assertEquals(7, eventTotal)
            assertEquals(true, layoutSupported)
            assertNotNull(layout)
            assertNotNull(status)
            assertNotNull(inputs)
            assertNotNull(roundMs); assertNotNull(pollMs)
            assertNotNull(radar[0].reading)
            // Radar slot 3 has no radar on this node, so it carries a note instead of a reading.
            assertEquals("bu düğümde radar yok", radar[3].note)
            // At least three samples under key 1 show that polling ran during the six seconds of
            // demo().
            assertTrue(trends.getValue(1).size >= 3)
            assertNotNull(radar[0].changedAgoS)
            assertNotNull(gates[0].reading)
        }
    }

    @Test fun pinLoginChangeLogoutAndLock() {
        demo()
        // Rejected at once, before any looper time, because the PIN is shorter than six digits.
        vm.login("12a")
        assertEquals("PIN en az 6 hane olmalı", ui.error)
        login()
        assertTrue(vm.session.value.open)
        vm.changePin("123456", "654321"); run(1_000)
        assertEquals(UltraCodes.pinText(0), ui.notice)
        vm.logout(); run(1_000)
        assertFalse(vm.session.value.open)
        // Three wrong PINs lock the card, so even the correct new PIN is refused and a lock
        // countdown is reported.
        repeat(3) { login("000000") }
        login("654321")
        assertTrue(ui.locked)
        assertEquals(287, ui.lockRemainingS)
    }

    @Test fun outputsPulseAndTestMode() {
        demo()
        login()
        // Output numbers start at 1 while the outputs list starts at 0, so output 2 is outputs[1].
        vm.writeOutput(2, true); run(1_000)
        // Without test mode the card refuses the write.
        assertEquals(false, ui.outputs[1])
        vm.setTestMode(true); run(1_000)
        assertEquals(true, ui.testMode)
        vm.writeOutput(2, true); run(1_000)
        assertEquals("Çıkış 2 AÇIK", ui.notice)
        assertEquals(true, ui.outputs[1])
        // During the pulse, busy is set and output 3 (outputs[2]) is on; two seconds later both
        // are cleared.
        vm.pulseOutput(3, DeviceViewModel.PULSE_MS); run(1_000)
        assertTrue(ui.busy && ui.outputs[2])
        run(2_000)
        assertFalse(ui.busy || ui.outputs[2])
        // Going to the background switches test mode off and the notice says why.
        vm.onAppBackground(); run(1_000)
        assertEquals(false, ui.testMode)
        assertTrue(ui.notice!!.startsWith("Test modu kapatıldı (uygulama arka planda)"))
    }

    @Test fun hwVariantRebootsAndReadsAgain() {
        demo()
        vm.setHwVariant(2)
        // Only 0 and 1 are valid, so 2 is refused without reaching the card.
        assertEquals("Donanım kimliği 0 (PF1) ya da 1 (C1) olmalı", ui.error)
        // Picks whichever variant is not current, so the write really changes it and the reboot
        // reads back the new one.
        val (src, name) = if (ui.cfg!!.variant == "PF1") 1 to "C1" else 0 to "PF1"
        vm.setHwVariant(src); run(500)
        assertTrue(ui.notice!!, ui.notice!!.contains("kart yeniden başlıyor"))
        run(4_000)
        assertEquals(name, ui.cfg!!.variant)
    }

    @Test fun estopClearAndStopAck() {
        demo()
        // Stop acknowledgement needs a PIN session, while estopClear succeeds without one.
        vm.ackStop(); run(1_000)
        assertEquals("PIN oturumu gerekli — giriş yapın", ui.error)
        vm.estopClear(); run(1_000)
        assertEquals(UltraCodes.estopText(0), ui.notice)
        login()
        vm.ackStop(); run(1_000)
        assertEquals(UltraCodes.ackText(0), ui.notice)
    }

    @Test fun paramsEventsAndRelayChannelGuide() {
        demo()
        vm.writeParam(25, 1); run(2_000)
        assertEquals("Parametre 25 = 1 yazıldı", ui.notice)
        assertEquals(1, ui.params[25])
        // The card refuses an unknown parameter number, and the notice starts with the refusal.
        vm.writeParam(999, 1); run(2_000)
        assertTrue(ui.notice!!, ui.notice!!.startsWith("Parametre 999 REDDEDİLDİ"))
        vm.readEvents(3); run(1_000)
        assertEquals(3, ui.events.size)
        // The notice is set straight away, with no looper time.
        vm.loadRelayChannelSetup()
        assertTrue(ui.notice!!, ui.notice!!.contains("OUT_VFD (parametre 25)"))
    }

    @Test fun layoutReadSaveFactory() {
        demo()
        val draft = YerlesimLogic.YerlesimDraft.from(ui.layout!!)
        // A gap of 1 fails validation before any write, so no run is needed. A gap of 700 passes
        // and is read back, and the factory layout brings back 600.
        vm.saveLayout(draft.copy(gap = 1))
        assertTrue(ui.error!!, ui.error!!.startsWith("Yerleşim geçersiz"))
        vm.saveLayout(draft.copy(gap = 700)); run(2_000)
        assertTrue(ui.notice!!, ui.notice!!.startsWith("Yerleşim yazıldı"))
        assertEquals(700, ui.layout!!.gap)
        vm.factoryLayout(); run(2_000)
        assertTrue(ui.notice!!, ui.notice!!.startsWith("Fabrika yerleşimi geri yüklendi"))
        assertEquals(600, ui.layout!!.gap)
    }

    @Test fun fieldRecordingWithNoteAndShareUri() {
        demo()
        // A note given before recording starts is refused.
        vm.recordingMarker("not")
        assertEquals("Önce kaydı başlatın", ui.recError)
        // FileProvider caches its roots statically; each Robolectric test has another filesDir.
        (ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache")).clear()
        vm.startRecording()
        assertTrue(ui.recActive)
        assertNotNull(ui.recShareUri)
        // A note made only of spaces counts as empty.
        vm.recordingMarker("  ")
        assertEquals("Not metni boş", ui.recError)
        vm.recordingMarker("kapı A")
        // Two seconds of polling put command lines into the file next to the note.
        run(2_000)
        vm.stopRecording()
        assertFalse(ui.recActive)
        val text = File(app.filesDir, "rec/${ui.recFileName}").readText()
        assertTrue(text.contains("\"note\":\"kapı A\"") && text.contains("\"cmd\":"))
        // Every non-empty line in the file must be counted in recLines.
        assertEquals(text.lines().count { it.isNotEmpty() }, ui.recLines)
    }

    @Test fun firmwarePackageTargetStartCancel() {
        demo()
        // An unsigned package goes only to a bench card in a debug build; the DEMO card is none.
        val file = File(app.cacheDir, "u.llc1").apply { writeBytes(Llc1.file()) }
        vm.selectPackage(Uri.fromFile(file)); run(500)
        assertTrue(fw.failed)
        assertTrue(fw.message!!, fw.message!!.contains("imzasız"))
        // A signed package of the card's own version (0.31) goes to node 2 through the master.
        file.writeBytes(Llc1.file(img = Llc1.signedImage(), imgLen = 128))
        vm.selectPackage(Uri.fromFile(file)); run(500)
        assertFalse(fw.message!!, fw.failed)
        vm.setTarget(2)
        vm.startUpdate()
        // Progress appears only once the update has really started off the main thread.
        until("no progress") { fw.progress != null }
        assertTrue(fw.message!!, fw.running)
        vm.cancelUpdate()
        // canceling is set at once; the update then stops and ends with a Canceled outcome.
        assertTrue(fw.canceling)
        until("update still running") { !fw.running }
        assertTrue(fw.outcome.toString(), fw.outcome is OtaOutcome.Canceled)
    }

    @Test fun disconnectClearsTheState() {
        demo()
        // Disconnect sets the connection to OFF and clears the configuration that was read.
        vm.disconnect(); run(1_000)
        assertEquals(DeviceViewModel.Conn.OFF, ui.conn)
        assertEquals("Bağlantı kapatıldı", ui.notice)
        assertNull(ui.cfg)
    }
}
