package tr.com.aldalia.radarwash.protocol.ota

import tr.com.aldalia.radarwash.protocol.TtoopFrame

/**
 * Yazılım-güncelleme (OTA) metin yanıtının tipli modeli. Yanıt alanları `,` ile ayrılır;
 * ilk alan `OTA`, ikincisi yanıt türüdür. Tanınmayan ya da çözülemeyen bir yanıtta
 * [Unknown] döner; gösterilen yalnızca ham metindir.
 */
sealed interface OtaText {
    /**
     * Holds the line passed to parseFields; from fromFrame it is the rejoined body starting at
     * "OTA".
     */
    val raw: String

    /** Başlatma onayı (`OTA,BEGIN,OK,<total>,<block>`). */
    data class BeginOk(override val raw: String, val total: Int, val block: Int) : OtaText
    /**
     * The code is -1 when field 3 is missing or not a number; ActivateErr, CancelErr and BlockErr
     * use the same rule.
     */
    data class BeginErr(override val raw: String, val code: Int) : OtaText

    /** Cihaz kimliği (`OTA,ID,OK,<fam>,<blv>,<max>,<appv>,<state>`). */
    data class Ident(
        override val raw: String,
        val familyId: Int,
        val blVer: Long,
        val appMax: Int,
        val appVer: Long,
        val appState: Int,
    ) : OtaText

    /** Etkinleştirilen yazılım sürümü (`OTA,ACT,OK,<ver>`); sürüm yoksa 0. */
    data class ActivateOk(override val raw: String, val ver: Long) : OtaText
    data class ActivateErr(override val raw: String, val code: Int) : OtaText

    /** İptal onayı (`OTA,CAN,OK`). */
    data class CancelOk(override val raw: String) : OtaText
    data class CancelErr(override val raw: String, val code: Int) : OtaText

    /** Parça hatası (`OTA,BLK,…,<sıra>,<kod>`): sıra 3., kod 4. alandadır. */
    data class BlockErr(override val raw: String, val seq: Int, val code: Int) : OtaText

    /** Bitirme onayı (`OTA,FIN,OK,<crc8>`). */
    data class FinishOk(override val raw: String, val crc8: String) : OtaText
    /**
     * crc8 is empty when field 4 is missing.
     */
    data class FinishErr(override val raw: String, val code: Int, val crc8: String) : OtaText

    /** Durum özeti (`OTA,ST,<state>,<rx>,<miss>,<total>,<ver>,<len>,<crc8>`). */
    data class Status(
        override val raw: String,
        val state: Int,
        val rx: Int,
        val miss: Int,
        val total: Int,
        val ver: Long,
        val len: Int,
        val crc8: String,
    ) : OtaText

    /** Ret (`OTA,DENY,<gerekçe>`): gerekçe metindir, kod haritalamaz. */
    data class Denied(override val raw: String, val reason: String) : OtaText

    /** Aktarım (relay) hatası (`OTA,PRT,…,<kod>`): kod 4. alandadır. */
    data class RelayError(override val raw: String, val code: Int) : OtaText {
        /** Ham kodun Türkçe açıklaması; bilinmeyen kodda kod numarası metne eklenir. */
        val text: String
            get() = when (code) {
                // Codes 0x03 and 0x06 have no entry and fall to the generic text.
                0x00 -> "hedef düğüm CAN üzerinden onay vermedi"
                0x01 -> "hedef düğüm çerçeveyi bozuk buldu (ACK BAD)"
                0x02 -> "relay kuyruğu dolu ya da çerçeve aşırı uzun — daha yavaş gönderin"
                0x04 -> "relay CRC16 hatası"
                0x05 -> "relay zaman aşımı"
                0x07 -> "relay kaçış dizisi hatası"
                else -> "relay hatası (kod $code)"
            }
    }

    /** Çözülemeyen yanıt: ham satır gösterilir. */
    data class Unknown(override val raw: String) : OtaText

    companion object {
        /**
         * Satır bilinen bir OTA yanıt türü mü? CAN, FIN ve BEGIN için en az üç alan gerekir.
         */
        internal fun recognizable(line: String): Boolean {
            val f = splitFields(line)
            // Index 1 holds the reply type; a line with no comma has no type and is rejected.
            // Field 0 is not checked here.
            val id = f.getOrNull(1) ?: return false
            return when (id) {
                "ID", "ST", "ACT", "BLK", "PRT", "DENY" -> true
                "CAN", "FIN", "BEGIN" -> f.size >= 3
                else -> false
            }
        }

        fun fromFrame(frame: TtoopFrame): OtaText? {
            // The first two frame fields are dropped, so the OTA body starts at index 2; for
            // example, fields [x, y, OTA, CAN, OK] become "OTA,CAN,OK". Returns null only when
            // that field is not "OTA".
            val f = frame.fields.drop(2)
            if (f.firstOrNull() != "OTA") return null
            // The fields are joined again with commas and split again in parseFields, so a field
            // that itself held a comma becomes two fields.
            return parseFields(f.joinToString(","))
        }

        /** `OTA,…` gövdesini ayrıştırır; eksik ya da bozuk alanda [Unknown] döner. */
        fun parseFields(line: String): OtaText {
            val f = splitFields(line)
            return when (f.getOrNull(1)) {
                "BEGIN" -> if (f.getOrNull(2) == "OK") {
                    // A BEGIN OK missing total or block becomes Unknown, while the error forms
                    // fall back to code -1.
                    val total = f.int(3) ?: return Unknown(line)
                    val blk = f.int(4) ?: return Unknown(line)
                    BeginOk(line, total, blk)
                } else BeginErr(line, f.int(3) ?: -1)
                "ID" -> if (f.getOrNull(2) == "OK" && f.size >= 7) Ident(
                    line,
                    familyId = f.int(3) ?: return Unknown(line),
                    blVer = f.getOrNull(4)?.toLongOrNull() ?: return Unknown(line),
                    appMax = f.int(5) ?: return Unknown(line),
                    appVer = f.getOrNull(6)?.toLongOrNull() ?: return Unknown(line),
                    appState = f.int(7) ?: return Unknown(line),
                ) else Unknown(line)
                "ACT" -> if (f.getOrNull(2) == "OK") ActivateOk(
                    line,
                    ver = f.getOrNull(3)?.toLongOrNull() ?: 0L,
                ) else ActivateErr(line, f.int(3) ?: -1)
                "CAN" -> if (f.getOrNull(2) == "OK") CancelOk(line) else CancelErr(line, f.int(3) ?: -1)
                "BLK" -> BlockErr(line, seq = f.int(3) ?: -1, code = f.int(4) ?: -1)
                "FIN" -> if (f.getOrNull(2) == "OK") FinishOk(line, crc8 = f.getOrNull(3) ?: "") else FinishErr(
                    line,
                    code = f.int(3) ?: -1,
                    crc8 = f.getOrNull(4) ?: "",
                )
                "ST" -> if (f.size >= 9) Status(
                    line,
                    state = f.int(2) ?: return Unknown(line),
                    rx = f.int(3) ?: return Unknown(line),
                    miss = f.int(4) ?: return Unknown(line),
                    total = f.int(5) ?: return Unknown(line),
                    ver = f.getOrNull(6)?.toLongOrNull() ?: return Unknown(line),
                    len = f.int(7) ?: return Unknown(line),
                    crc8 = f[8],
                ) else Unknown(line)
                "DENY" -> Denied(line, reason = f.getOrNull(2) ?: "")
                "PRT" -> RelayError(line, code = f.int(3) ?: -1)
                else -> Unknown(line)
            }
        }

        /**
         * Empty fields are kept: "OTA,CAN," gives three fields, the last one empty, and "" gives
         * one empty field.
         */
        private fun splitFields(s: String): List<String> = s.split(',')

        /**
         * Returns null both for a missing index and for non-decimal text, so "0x04" gives null.
         */
        private fun List<String>.int(i: Int): Int? = getOrNull(i)?.toIntOrNull()

        /**
         * Akıştan gelen gövde tam yanıt mı? Her yanıt türünün kendi alan sayısı vardır ve
         * bu tabloyla denetilir; tanınmayan türde yanıt tam sayılmaz.
         */
        internal fun isComplete(line: String): Boolean {
            val f = splitFields(line)
            // Expected counts include the leading "OTA" field; for example, "OTA,BEGIN,OK,10,256"
            // has 5 fields.
            val expected = when (f.getOrNull(1)) {
                "BEGIN" -> if (f.getOrNull(2) == "OK") 5 else 4
                "ID" -> 8
                "ACT" -> 4
                "CAN" -> if (f.getOrNull(2) == "OK") 3 else 4
                "BLK" -> 5
                "FIN" -> if (f.getOrNull(2) == "OK") 4 else 5
                "ST" -> 9
                "DENY" -> 3
                "PRT" -> 4
                else -> -1
            }
            // Alan sayısı tutmalı ve son alan boş olmamalı.
            return expected > 0 && f.size == expected && f.last().isNotEmpty()
        }
    }
}
