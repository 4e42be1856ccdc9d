/*
 * Builds encoded Ultrans request frames from a numeric group, a sub-command and optional
 * arguments, and maps a request's fields to the UltraExpect matcher its reply must satisfy. Each
 * builder turns its arguments into strings and passes them in order to TtoopEncoder. The expected
 * method switches first on the group field, then on the sub-command field. expectedFor decodes an
 * encoded frame and applies expected to the first successfully decoded frame, so a caller can
 * derive the matcher straight from the bytes it sends.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

import tr.com.aldalia.radarwash.protocol.TtoopDecodeResult
import tr.com.aldalia.radarwash.protocol.TtoopDecoder
import tr.com.aldalia.radarwash.protocol.TtoopEncoder

/**
 * MARG Ultrans komut oluşturucu ve istek → yanıt beklentisi eşlemesi.
 */
object UltraCommand {

    // ## INIT (1) .......................................................................
    fun banner() = cmd(1, 1)
    /**
     * Only sub-command 1 of group 1 expects the ULTRANS family, so the reset and defaults replies
     * are matched against the INIT family.
     */
    fun deviceReset() = cmd(1, 2)
    fun paramDefaults() = cmd(1, 3)

    // ## PARAM (2) ......................................................................
    fun paramRead(id: Int) = cmd(2, 1, id)
    /**
     * The reply must echo W and the same id. An ERR reply is accepted if it has fewer than four
     * fields or names the same id.
     */
    fun paramWrite(id: Int, value: Int) = cmd(2, 2, id, value)
    fun paramTableDefaults() = cmd(2, 3)
    fun paramList() = cmd(2, 10)

    // ## LAYOUT (3) .....................................................................
    fun layoutRead() = cmd(3, 1)
    /**
     * The nine values are sent in this order after 3,2. The reply is matched as YER,W or YER,ERR.
     */
    fun layoutWrite(
        n1: Int, n2: Int, n3: Int, n4: Int,
        wIn: Int, wOut: Int, gap: Int, radar: Int, yon: Int
    ) = cmd(3, 2, n1, n2, n3, n4, wIn, wOut, gap, radar, yon)

    fun layoutFactory() = cmd(3, 3)

    // ## APP (4) ........................................................................
    fun status() = cmd(4, 0)
    fun outputRead(idx: Int) = cmd(4, 1, idx)
    /**
     * This shares sub-command 1 with outputRead and differs only by the trailing 0/1 field, so
     * both expect an APP,OUT reply.
     */
    fun outputWrite(idx: Int, on: Boolean) = cmd(4, 1, idx, if (on) 1 else 0)

    /** Giriş durumları. */
    fun inputs() = cmd(4, 2)

    fun testModeRead() = cmd(4, 3)
    /**
     * Read and write both use sub-command 3 and both expect APP,TEST. The extra 0/1 field is the
     * only difference.
     */
    fun testMode(on: Boolean) = cmd(4, 3, if (on) 1 else 0)
    fun estopClear() = cmd(4, 4)
    /**
     * The reply is matched by the RADAR family, not by a fixed second field.
     */
    fun radar(node: Int) = cmd(4, 5, node)

    /** Son `count` olay; `count` 1-16 aralığına kısılır. */
    fun events(count: Int) = cmd(4, 6, count.coerceIn(1, 16))

    fun ackStop() = cmd(4, 7)

    fun gate(gate: Int) = cmd(4, 8, gate)

    // ── OTA (4,10) ──────────────────────────────────────────────────────────

    /** OTA köprü durumu sorgusu. */
    fun otaStatus() = cmd(4, 10)

    /** Köprüyü `node` hedefine aç. */
    fun otaOpen(node: Int) = cmd(4, 10, node)

    /** Köprüyü kapat (`0`). */
    fun otaClose() = cmd(4, 10, 0)

    /** Bootloader'a gir; yanıt `APP,OTA` olarak beklenir. */
    fun enterBootloader() = cmd(4, 14)

    // ## CFG (5) ........................................................................

    /** Cihazın ROL değerini oku; yanıt `CFG,<rol>`. */
    fun cfgRead() = cmd(5, 1)

    /** HW donanım varyantı; yanıt `CFG,HW`, `CFG,DENY` veya `CFG,ERR`. */
    fun hwVariant(src: Int) = cmd(5, 3, src)

    // ## SEC (6) ........................................................................

    /** PIN ile giriş (`6,1,pin`). */
    fun login(pin: String) = pinCmd(1, pin)

    /** Oturumu kapat (`6,2`). */
    fun logout() = cmd(6, 2)

    /** PIN değişimi (`6,3,eski,yeni`). */
    fun pinChange(old: String, new: String) = TtoopEncoder.encode("6", "3", old, new)

    /** Yetki durumu sorgusu (`6,4`). */
    fun pinStatus() = cmd(6, 4)

    /** CFG yanıtında ROL kimliği sayılmayan değerler. */
    private val CFG_NON_IDENTITY = setOf("HW", "OK", "ERR", "DENY")

    /**
     * An empty list gives a null group and falls to ANY. An unknown sub-command falls back to the
     * group's family, except LAYOUT, which then accepts only YER,ERR. For example, ["2","1","17"]
     * goes to paramOp("R","17"), which needs a reply whose fields 1 and 2 are R and 17.
     */
    fun expected(requestFields: List<String>): UltraExpect {
        val group = requestFields.getOrNull(0)
        val sub = requestFields.getOrNull(1)
        // For APP sub-command 9, a request with three or more fields expects APP,RDRAW; otherwise
        // it accepts either the RDIAG or the RDTRK family. Sub-commands 10 and 14 both expect
        // APP,OTA.
        return when (group) {
            "4" -> when (sub) { // APP
                "0" -> UltraExpect.pair("APP", "STS")
                "1" -> UltraExpect.pair("APP", "OUT")
                "2" -> UltraExpect.pair("APP", "IN")
                "3" -> UltraExpect.pair("APP", "TEST")
                "4" -> UltraExpect.pair("APP", "ESTOP")
                "5" -> UltraExpect.family("RADAR")
                "6" -> UltraExpect.family("EVENT")
                "7" -> UltraExpect.pair("APP", "ACK")
                "8" -> UltraExpect.family("GATE")
                "9" -> if (requestFields.size >= 3) UltraExpect.pair("APP", "RDRAW")
                else UltraExpect.family("RDIAG", "RDTRK")
                "14" -> UltraExpect.pair("APP", "OTA")
                "10" -> UltraExpect.pair("APP", "OTA")
                "21" -> UltraExpect.pair("APP", "RDCMD")
                else -> UltraExpect.family("APP")
            }
            "2" -> when (sub) { // PARAM
                "1", "2" -> paramOp(if (sub == "1") "R" else "W", requestFields.getOrNull(2))
                "3" -> UltraExpect.cond("PARAM,DEF") { it.getOrNull(1) == "DEF" || it.getOrNull(1) == "ERR" }
                "10" -> UltraExpect.cond("PARAM,LIST") {
                    // Only field 1 is checked here. A numeric value such as in 12,... also counts
                    // as a list reply, along with LIST and ERR.
                    val o = it.getOrNull(1); o == "LIST" || o == "ERR" || o?.toIntOrNull() != null
                }
                "11" -> UltraExpect.cond("PARAM,DEFSTS") {
                    it.getOrNull(1) == "DEFSTS" || it.getOrNull(1) == "ERR"
                }
                else -> UltraExpect.family("PARAM")
            }
            "5" -> when (sub) { // CFG
                "1" -> UltraExpect.cond("CFG,<rol>") {
                    // Any second field outside CFG_NON_IDENTITY counts as the role. CFG,3 matches,
                    // but CFG,OK or a bare CFG does not.
                    it.getOrNull(0) == "CFG" && it.getOrNull(1)?.let { v -> v !in CFG_NON_IDENTITY } == true
                }
                "2" -> UltraExpect.cond("CFG,OK|ERR") {
                    it.getOrNull(0) == "CFG" && it.getOrNull(1) in setOf("OK", "ERR")
                }
                "3" -> UltraExpect.cond("CFG,HW|DENY|ERR") {
                    it.getOrNull(0) == "CFG" && it.getOrNull(1) in setOf("HW", "DENY", "ERR")
                }
                else -> UltraExpect.family("CFG")
            }
            "6" -> when (sub) { // SEC
                "1" -> UltraExpect.pair("SEC", "LOGIN")
                "2" -> UltraExpect.pair("SEC", "LOGOUT")
                "3" -> if (requestFields.size >= 4) UltraExpect.pair("SEC", "CHG")
                else UltraExpect.pair("SEC", "SET")
                "4" -> UltraExpect.pair("SEC", "STS")
                "5" -> UltraExpect.pair("SEC", "CLR")
                else -> UltraExpect.family("SEC")
            }
            "7" -> UltraExpect.family("AT")
            "3" -> when (sub) { // LAYOUT
                "1" -> UltraExpect.cond("YER,<ver>|ERR") {
                    // The version must parse as an integer. YER,2 matches, while YER,W does not.
                    it.getOrNull(0) == "YER" && (it.getOrNull(1)?.toIntOrNull() != null || it.getOrNull(1) == "ERR")
                }
                "2" -> UltraExpect.cond("YER,W|ERR") {
                    it.getOrNull(0) == "YER" && it.getOrNull(1) in setOf("W", "ERR")
                }
                "3" -> UltraExpect.cond("YER,DEF|ERR") {
                    it.getOrNull(0) == "YER" && it.getOrNull(1) in setOf("DEF", "ERR")
                }
                else -> UltraExpect.cond("YER,ERR") {
                    // Unknown layout sub-commands accept only the YER,ERR reply.
                    it.getOrNull(0) == "YER" && it.getOrNull(1) == "ERR"
                }
            }
            "1" -> if (sub == "1") UltraExpect.family("ULTRANS") else UltraExpect.family("INIT")
            else -> UltraExpect.ANY
        }
    }

    /** Kodlanmış çerçevenin ilk geçerli kaydından beklenti türet. */
    fun expectedFor(bytes: ByteArray): UltraExpect {
        // A new decoder is made on each call, so nothing buffered from an earlier frame affects
        // the result.
        val dec = TtoopDecoder()
        dec.feedAll(bytes).forEach { r ->
            if (r is TtoopDecodeResult.Ok) return expected(r.frame.fields)
        }
        // This is reached when no Ok result came out, for example with empty or undecodable bytes;
        // the reply is then left unconstrained.
        return UltraExpect.ANY
    }

    // ERR yanıtında id yalnız 4+ alan varsa eşleşmeli; diğer yanıtlarda op ve id eşleşmeli.
    private fun paramOp(op: String, id: String?) = UltraExpect.cond("PARAM,$op,${id ?: "?"}") { b ->
        if (b.getOrNull(1) == "ERR") b.size < 4 || b.getOrNull(2) == id
        else b.getOrNull(1) == op && b.getOrNull(2) == id
    }

    // ── İç yardımcılar ──
    private fun cmd(vararg fields: Any) = TtoopEncoder.encode(*fields.map { it.toString() }.toTypedArray())
    /**
     * This is used only by login, with sub-command 1. pinChange calls the encoder directly because
     * it carries two PIN fields.
     */
    private fun pinCmd(sub: Int, pin: String) = TtoopEncoder.encode("6", sub.toString(), pin)
}
