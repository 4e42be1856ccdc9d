/*
 * Exercises UltraClient against DemoUltraLink and two hand-made links. It covers typed commands
 * and their trace, and the PIN session under an injected clock. It also checks how exchange
 * handles timeout, resend, corrupt and unsolicited frames, and a node whose first reply has no
 * reading. Each client is closed at the end of its test.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.protocol.TtoopEncoder

class UltraClientTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun tearDown() = scope.cancel()

    @Test fun typedCommandsAgainstTheDemoCard() = runBlocking {
        val c = UltraClient(DemoUltraLink(), scope)
        val traced = mutableListOf<String>()
        c.setTrace { cmd, _ -> traced += cmd }
        val t0 = System.currentTimeMillis()
        val banner = c.banner()
        // The banner call must return within 4 s instead of waiting out a reply timeout.
        assertTrue("banner bekletmemeli", System.currentTimeMillis() - t0 < 4_000)
        assertEquals(UltraReply.Identity("FW", "0.31-demo"), banner.first())
        val r = c.radar(1)
        // The node must report a reading, and any distance in 128..156 cm passes.
        assertTrue(r.node == 1 && r.have && r.distanceCm in 128..156)
        // The demo holds 7 events: asking for 8 must not wait for a ninth reply.
        val (total, events) = c.events(8)
        assertEquals(7 to 7, total to events.size)
        val table = c.paramTable()
        assertTrue(table.complete && table.announcedCount == ParamCatalog.COUNT)
        // A bare command text is framed by exchange itself.
        val mask = c.exchange("4,2".encodeToByteArray(), alreadyFramed = false) { it.isNotEmpty() }.single()
        assertEquals(UltraReply.InputMask(2), mask)
        // There is one entry per exchange, in call order: banner, radar, events, parameter table
        // and the bare mask command.
        assertEquals(listOf("[1,1]", "[4,5,1]", "[4,6,8]", "[2,10]", "[4,2]"), traced)
        c.close()
    }

    @Test fun pinSessionStateFollowsTheCard() = runBlocking {
        var now = 1_000L
        // nowMs is injected so the session timestamps are exact.
        val c = UltraClient(DemoUltraLink(), scope, nowMs = { now })
        try { c.writeOutput(0, true); fail() } catch (_: UltraAuthRequiredException) {}
        // A wrong PIN gives code 2 and the right one 0; only code 0 opens the session.
        assertEquals(2, c.login("000000").code)
        assertFalse(c.session.value.open)
        try { c.changePin("123456", "654321"); fail() } catch (_: UltraAuthRequiredException) {}
        assertEquals(0, c.login("123456").code)
        assertEquals(UltraClient.SessionState(open = true, openedAtMs = 1_000L), c.session.value)
        now += 5_000
        // Asking the card 5 s later still finds the session open.
        assertTrue(c.pinStatus().sessionOpen)
        assertEquals(1_000L, c.session.value.openedAtMs) // the 30 min countdown is not restarted
        assertEquals(0, c.changePin("123456", "654321").code)
        c.logout()
        assertFalse(c.session.value.open)
        assertEquals(2, c.login("123456").code) // the new PIN holds
        c.close()
    }

    @Test fun timeoutRetryAndCorruptReplies() = runBlocking {
        val link = object : UltraLink {
            val writes = mutableListOf<ByteArray>()
            override val incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 8)
            override suspend fun write(bytes: ByteArray) { writes += bytes }
        }
        val c = UltraClient(link, scope, retryDelayMs = 10)
        var partial: List<UltraReply>? = null
        try {
            // The link never answers and the predicate never accepts, so only the 150 ms timeout
            // can end the exchange.
            c.exchange(UltraCommand.status(), 150, retryable = true, onTimeout = { partial = it }) { false }
            fail()
        } catch (_: UltraTimeoutException) {}
        // One resend of the same frame, then the partial (empty) list goes to onTimeout.
        assertEquals(2, link.writes.size)
        assertTrue(link.writes[0].contentEquals(link.writes[1]))
        assertEquals(emptyList<UltraReply>(), partial)
        // A corrupt frame is counted; a frame nobody waits for lands in unsolicited.
        val bad = TtoopEncoder.encode("x", "INF", "APP", "IN", "3").also { it[6] = 'Y'.code.toByte() }
        // Overwriting byte 6 breaks the frame's check, so the frame is counted in crcErrors and
        // not parsed.
        link.incoming.emit(bad)
        link.incoming.emit(TtoopEncoder.encode("x", "INF", "APP", "IN", "3"))
        val deadline = System.currentTimeMillis() + 2_000
        // Frames are handled on the scope's threads, so the test polls for up to 2 s before it
        // asserts.
        while ((c.crcErrors == 0 || c.unsolicited.value.isEmpty()) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(1, c.crcErrors)
        assertEquals(listOf("InputMask(mask=3)"), c.unsolicited.value)
        c.close()
        // A node that first answers with no reading, then with one: radar returns the reading.
        val node = object : UltraLink {
            override val incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 8)
            override suspend fun write(bytes: ByteArray) {
                // Each write is answered twice, and radar must skip the first reply, which has no
                // reading.
                incoming.emit(TtoopEncoder.encode("x", "INF", "RADAR", "1", "0", "0", "0"))
                incoming.emit(TtoopEncoder.encode("x", "INF", "RADAR", "1", "1", "1", "140"))
            }
        }
        val rc = UltraClient(node, scope)
        assertEquals(140, rc.radar(1).distanceCm)
        rc.close()
    }
}
