/*
 * Runs OTA updates end to end against DemoUltraLink, both relayed to a node through the card and
 * direct through a bootloader carrier. It then drives OtaEngine over ScriptedCard to check that
 * each card error becomes a Failed outcome with the right stage, text and code. All clients and
 * wires share the test's scope, which is cancelled after each test.
 */
package tr.com.aldalia.radarwash.protocol.ota

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCommand
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink

class OtaUpdateTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun tearDown() = scope.cancel()

    /** 8 blocks; every byte after the vector table and marker is '$', so relayed chunks start with it. */
    private val pkg = FirmwarePackage.parse(Llc1.file(Llc1.image(size = 512).also { it.fill(0x24, 64) }))

    @Test fun relayedUpdateToANodeThroughTheDemoCard() = runBlocking {
        val demo = DemoUltraLink()
        val c = UltraClient(demo, scope)
        val progress = mutableListOf<OtaProgress>()
        val r = OtaRelayClient(c, demo, scope).update(2, pkg, onProgress = { progress += it })
        // The relay path reports the new version without verification.
        assertEquals(OtaOutcome.Updated(0x1F00, verified = false), r)
        // elapsedMs is copied from the actual value so timing stays out of the comparison; the
        // package has 512 / 64 = 8 blocks.
        assertEquals(OtaProgress(OtaStage.BLOCKS, 8, 8, 8, 1).copy(elapsedMs = progress.last().elapsedMs), progress.last())
        assertFalse(c.otaStatus().open) // the session is closed afterwards
        c.close()
    }

    @Test fun directUpdateThroughTheBootloaderAndCancel() = runBlocking {
        val demo = DemoUltraLink()
        val app = UltraClient(demo, scope)
        val direct = OtaDirectClient(app, demo, scope, postTimeoutMs = 5_000)
        assertTrue(direct.requestBootloader()) // APP,OTA,OK
        val bl = BlCarrier(demo)
        val blClient = UltraClient(bl, scope)
        val r = OtaDirectClient(blClient, bl, scope, postTimeoutMs = 5_000).upload(pkg)
        // The demo banner reports 0.31 after activation, so the new version is verified.
        assertEquals(OtaOutcome.Updated(0x1F00, verified = true), r)
        // Cancelled once the first progress arrives: the card gets CANCEL, the outcome names the stage.
        var asked = false
        val relay = OtaRelayClient(app, demo, scope)
        // { asked } is polled as the cancel request and { asked = true } runs on progress, so the
        // update stops after its first progress report.
        assertEquals(OtaOutcome.Canceled(OtaStage.BLOCKS), relay.update(1, pkg, { asked }, { asked = true }))
        app.close(); blClient.close()
    }

    @Test fun relayErrorPathsAndCardCodes() = runBlocking {
        val demo = DemoUltraLink()
        val c = UltraClient(demo, scope)
        val relay = OtaRelayClient(c, demo, scope)
        // The demo card refuses node 5 with code 3, which is turned into the deny text.
        assertEquals(OtaOutcome.Failed(OtaStage.BEGIN, UltraCodes.otaDenyText(3), 3), relay.update(5, pkg))
        c.otaOpen(3)
        assertEquals(OtaOutcome.Failed(OtaStage.BEGIN, "başka düğüm (3) için OTA oturumu açık"), relay.update(2, pkg))
        c.otaClose()
        // The card opens the session for another node than asked: the update fails and the session is closed.
        val swapped = UltraClient(object : UltraLink by demo {
            override suspend fun write(bytes: ByteArray) =
                demo.write(if (bytes.contentEquals(UltraCommand.otaOpen(2))) UltraCommand.otaOpen(3) else bytes)
        }, scope)
        assertEquals(OtaOutcome.Failed(OtaStage.BEGIN, "kart oturumu düğüm 3 için açtı (istenen 2)"),
            OtaRelayClient(swapped, demo, scope).update(2, pkg))
        assertFalse(c.otaStatus().open)
        swapped.close()
        c.close()

        val fam = pkg.familyId
        // Each run gets its own OtaWire in RELAY mode over a ScriptedCard, and the finally block
        // stops the wire even when update throws.
        suspend fun run(answer: (Int) -> String?): OtaOutcome {
            val wire = OtaWire(ScriptedCard(answer), OtaMode.RELAY, scope)
            try { return OtaEngine(wire).update(pkg) } finally { wire.stop() }
        }
        // Flipping the low bit gives a family id that differs from the package's.
        val other = run { if (it == OtaFrame.CMD_IDENT) "OTA,ID,OK,${fam xor 1},1,0,1,2" else null } as OtaOutcome.Failed
        assertTrue(other.stage == OtaStage.IDENT && other.reason.startsWith("KART BAŞKA AİLE"))
        val ident = "OTA,ID,OK,$fam,1,0,1,2"
        assertEquals(OtaOutcome.Failed(OtaStage.BEGIN, OtaErrorCodes.userText(7), 7),
            run { if (it == OtaFrame.CMD_IDENT) ident else "OTA,BEGIN,ERR,7" })
        // A PRT error means the frame did not get through the relay; it is still reported at the
        // BEGIN stage, with code 4.
        assertEquals(OtaOutcome.Failed(OtaStage.BEGIN, "BEGIN çerçevesi karta ulaşmadı: relay CRC16 hatası", 4),
            run { if (it == OtaFrame.CMD_IDENT) ident else "OTA,PRT,ERR,4" })
        assertEquals(OtaOutcome.Failed(OtaStage.IDENT, "hedef düğüm BL'e geçmedi (kimlik yanıtı yok)"), run { null })
    }

    /** A relay peer that answers each OTA frame's command byte with a fixed text line. */
    private class ScriptedCard(val answer: (Int) -> String?) : UltraLink {
        /**
         * extraBufferCapacity lets emit return without waiting for slow collectors, up to 16
         * lines.
         */
        override val incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 16)
        override suspend fun write(bytes: ByteArray) {
            // Only writes that start with the OTA start byte are answered, keyed by the command
            // byte at index 1; a null answer sends nothing.
            if (bytes[0].toInt() == OtaFrame.SOF) answer(bytes[1].toInt())?.let { incoming.emit(it.encodeToByteArray()) }
        }
    }

    /** The bootloader's carrier in front of the demo card: `[01][N]` is acked with 0xAA, then N body bytes go on. */
    private class BlCarrier(val demo: DemoUltraLink) : UltraLink {
        /**
         * The 0xAA acks are emitted here and merged into incoming, so the client sees them among
         * the demo card's replies.
         */
        private val acks = MutableSharedFlow<ByteArray>(extraBufferCapacity = 16)
        override val incoming = merge(demo.incoming, acks)
        /**
         * -1 waits for the 01 header byte, -2 waits for the length N, and a positive value counts
         * the body bytes still to come.
         */
        private var need = -1
        private val body = ArrayList<Byte>()

        override suspend fun write(bytes: ByteArray) {
            // Text frames that start with '$' go straight to the card while no carrier frame is in
            // progress.
            if (need == -1 && bytes[0] == '$'.code.toByte()) return demo.write(bytes)
            for (b in bytes) when {
                need == -1 -> if (b.toInt() == 1) need = -2
                need == -2 -> { need = b.toInt() and 0xFF; acks.emit(byteArrayOf(0xAA.toByte())) }
                else -> { body += b; if (--need == 0) { demo.write(body.toByteArray()); body.clear(); need = -1 } }
            }
        }
    }
}
