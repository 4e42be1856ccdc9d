package tr.com.aldalia.radarwash.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TtoopFramingTest {

    @Test fun encodedFrameDecodesAcrossChunksWithItsCrc() {
        // CRC-16/MODBUS check value.
        assertEquals(0x4B37, Crc16Modbus.compute("123456789".encodeToByteArray()))
        val bytes = TtoopEncoder.encode("4", "5", "1")
        assertEquals('$'.code.toByte(), bytes[0])
        assertEquals(4.toByte(), bytes[2]) // LEN = 3 alan + CRC
        val dec = TtoopDecoder()
        val out = BleFraming.chunk(bytes, 5).flatMap { dec.feedAll(it) }
        val ok = out.single() as TtoopDecodeResult.Ok
        assertEquals(TtoopFrame('T', listOf("4", "5", "1")), ok.frame)
        assertTrue(!dec.inFrame)
    }

    @Test fun corruptLegacyAndOversizedFrames() {
        // A flipped data byte gives CrcMismatch; the legacy CRC (one more ',') is still accepted.
        val good = TtoopEncoder.encode("PARAM", "R", "1")
        val bad = good.copyOf().also { it[4] = 'X'.code.toByte() }
        assertTrue(TtoopDecoder().feedAll(bad).single() is TtoopDecodeResult.CrcMismatch)
        val body = "\$T" + 3.toChar() + "A,B,"
        var crc = 0xFFFF
        for (c in "\$TNA,B,,") crc = Crc16Modbus.update(crc, c.code)
        val legacy = (body + "$crc,").encodeToByteArray()
        assertTrue(TtoopDecoder().feedAll(legacy).single() is TtoopDecodeResult.Ok)
        assertTrue(TtoopDecoder(acceptLegacyTxCrc = false).feedAll(legacy).single() is TtoopDecodeResult.CrcMismatch)
        // The encoder refuses rather than truncating.
        for (fields in listOf(arrayOf("a,b"), arrayOf("x".repeat(32)), Array(47) { "1" }, arrayOf("\$"))) {
            try { TtoopEncoder.encode(*fields); throw AssertionError(fields.joinToString()) }
            catch (_: FrameLimitException) {}
        }
    }

    @Test fun reassemblerDropsAPartialFrameAfterSilence() {
        val r = BleFraming.Reassembler()
        val f = TtoopEncoder.encode("APP", "IN", "3")
        assertTrue(r.onNotification(f.copyOfRange(0, 6), 0).isEmpty())
        // 501 ms of silence: the half frame is dropped and a whole new frame decodes cleanly.
        val out = r.onNotification(f, 501)
        assertEquals(1, r.droppedPartialFrames)
        assertTrue(out.single() is TtoopDecodeResult.Ok)
        // 500 ms keeps the partial frame, so its tail completes it.
        assertTrue(r.onNotification(f.copyOfRange(0, 6), 1000).isEmpty())
        assertTrue(r.onNotification(f.copyOfRange(6, f.size), 1500).single() is TtoopDecodeResult.Ok)
    }
}
