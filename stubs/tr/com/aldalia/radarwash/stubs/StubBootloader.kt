// Stand-in (test class path only): the bench card's bootloader behind StubCard, for a direct master update.
package tr.com.aldalia.radarwash.stubs

import tr.com.aldalia.radarwash.protocol.Crc16Modbus
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.OtaFrame
import tr.com.aldalia.radarwash.protocol.ota.OtaHash

/**
 * STAND-IN — the bench card's bootloader behind [StubCard], for a direct (master) update only.
 *
 * On the line: a carrier header `01 N` is acknowledged with 0xAA, then N escaped bytes follow
 * (1B 01 → 0x21, 1B 02 → 0x1B after the leading SOF); the unescaped OTA frame (SOF, CMD, LEN,
 * SEQ, payload, CRC16-MODBUS) is answered with the `OTA,…` text lines the app reads. Any other
 * byte between frames (the app's resync zeros, TTOOP text) is ignored. Blocks are staged; the
 * application in flash is replaced only on ACTIVATE, so CANCEL goes back to the old one.
 */
internal class StubBootloader(
    private val appVersion: Long,
    private val send: (ByteArray) -> Unit,
    /** Leaves the bootloader; the new version after ACTIVATE, null after CANCEL. */
    private val jumpToApp: (Long?) -> Unit,
) {
    private var need = -1          // -1: waiting for 01, 0: waiting for N, >0: body bytes left
    private val body = ArrayList<Byte>()

    private var version = 0L
    private var length = 0
    private var announcedCrc = 0L
    private var image = ByteArray(0)
    private var got = BooleanArray(0)
    private var verified = false

    fun feed(bytes: ByteArray) {
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            when {
                need < 0 -> if (v == 1) need = 0
                need == 0 -> if (v == 0) need = -1 else { need = v; body.clear(); send(byteArrayOf(ACK)) }
                else -> {
                    body.add(b)
                    if (--need == 0) { need = -1; frame(unescape(body)) }
                }
            }
        }
    }

    private fun unescape(esc: List<Byte>): ByteArray {
        val out = ArrayList<Byte>(esc.size)
        var i = 0
        while (i < esc.size) {
            val b = esc[i].toInt() and 0xFF
            if (i > 0 && b == OtaFrame.ESC && i + 1 < esc.size) {
                out.add((if (esc[i + 1].toInt() == 1) OtaFrame.SOF else OtaFrame.ESC).toByte())
                i += 2
            } else { out.add(esc[i]); i++ }
        }
        return out.toByteArray()
    }

    private fun frame(f: ByteArray) {
        if (f.size < OtaFrame.HEADER + 2 || (f[0].toInt() and 0xFF) != OtaFrame.SOF) return
        val len = f[2].toInt() and 0xFF
        if (f.size != OtaFrame.HEADER + len + 2) return
        // A corrupted frame is dropped; the app's status query shows what is missing.
        if (Crc16Modbus.compute(f.copyOfRange(0, OtaFrame.HEADER + len)) != OtaFrame.readU16(f, OtaFrame.HEADER + len)) return
        val seq = OtaFrame.readU16(f, 3)
        val p = f.copyOfRange(OtaFrame.HEADER, OtaFrame.HEADER + len)
        when (f[1].toInt() and 0xFF) {
            OtaFrame.CMD_IDENT -> line("OTA,ID,OK,$FAMILY_ID,$BL_VERSION,${FirmwarePackage.APP_SIZE},$appVersion,$APP_STATE")
            OtaFrame.CMD_BEGIN -> begin(p)
            OtaFrame.CMD_BLOCK -> if (seq < got.size && p.size == 64) { p.copyInto(image, seq * 64); got[seq] = true }
            OtaFrame.CMD_QUERY -> line("OTA,ST,$STATE_RECEIVING,${got.count { it }},${firstMissing()},${got.size},$version,$length,${crcHex()}")
            OtaFrame.CMD_FINISH -> if (firstMissing() < got.size || got.isEmpty()) {
                line("OTA,FIN,ERR,$ERR_INCOMPLETE,${crcHex()}")
            } else {
                verified = OtaHash.crc32(image) == announcedCrc
                line("OTA,FIN,OK,${crcHex()}")
            }
            OtaFrame.CMD_ACTIVATE -> if (verified) {
                line("OTA,ACT,OK,$version")
                jumpToApp(version)
            } else line("OTA,ACT,ERR,$ERR_NOT_VERIFIED")
            OtaFrame.CMD_CANCEL -> {
                got = BooleanArray(0); image = ByteArray(0); verified = false
                line("OTA,CAN,OK")
                jumpToApp(null)
            }
        }
    }

    private fun begin(p: ByteArray) {
        if (p.size < 14) return line("OTA,BEGIN,ERR,$ERR_LENGTH")
        val len = OtaFrame.readU32(p, 4).toInt()
        when {
            OtaFrame.readU16(p, 12) != FAMILY_ID -> line("OTA,BEGIN,ERR,$ERR_FAMILY")
            len <= 0 || len % 64 != 0 || len > FirmwarePackage.APP_SIZE -> line("OTA,BEGIN,ERR,$ERR_LENGTH")
            else -> {
                version = OtaFrame.readU32(p, 0)
                length = len
                announcedCrc = OtaFrame.readU32(p, 8)
                image = ByteArray(len)
                got = BooleanArray(len / 64)
                verified = false
                line("OTA,BEGIN,OK,${got.size},64")
            }
        }
    }

    private fun firstMissing(): Int = got.indexOfFirst { !it }.let { if (it < 0) got.size else it }

    private fun crcHex(): String = OtaHash.crc32(image).toString(16).padStart(8, '0').uppercase()

    private fun line(text: String) = send(text.encodeToByteArray())

    private companion object {
        const val ACK = 0xAA.toByte()
        val FAMILY_ID = FirmwarePackage.familyIdOf(FirmwarePackage.PRODUCT_FAMILY)
        /** Bootloader 1.2.0. */
        const val BL_VERSION = 0x010200L
        /** A valid application is in flash. */
        const val APP_STATE = 2
        const val STATE_RECEIVING = 1
        const val ERR_FAMILY = 1
        const val ERR_LENGTH = 2
        const val ERR_INCOMPLETE = 3
        const val ERR_NOT_VERIFIED = 4
    }
}
