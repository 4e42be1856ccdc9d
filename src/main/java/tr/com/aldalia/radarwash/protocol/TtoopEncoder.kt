/*
 * Checks a frame against the receive limits and throws rather than truncating. It then writes '$',
 * the command, the raw LEN byte, each field followed by ',', the decimal CRC and a final ','. The
 * CRC covers every emitted byte except the LEN byte, which is replaced by 'N', and except the CRC
 * text, the same rule the decoder applies.
 */
package tr.com.aldalia.radarwash.protocol

/** Giden çerçeveyi üretir; CRC hesaplar. Sınır aşımında kırpmak yerine FrameLimitException atar. */
object TtoopEncoder {

    fun encode(frame: TtoopFrame): ByteArray {
        if (frame.fields.isEmpty()) throw FrameLimitException("boş çerçeve (LEN = 1 anlamsız)")
        if (frame.lengthByte > TtoopFrame.MAX_REQUEST_LEN)
            throw FrameLimitException("LEN ${frame.lengthByte} > ${TtoopFrame.MAX_REQUEST_LEN} (RECIVE_DAT_NUMBER)")
        frame.fields.forEachIndexed { i, f ->
            if (f.length > TtoopFrame.MAX_FIELD_CHARS)
                throw FrameLimitException("alan[$i] ${f.length} karakter > ${TtoopFrame.MAX_FIELD_CHARS} (RECIVE_DAT_LENGTH)")
            // No quoting is emitted, so a comma would split the field, a '"' after the first field
            // would open a quote in the decoder, and a '$' or non-printable byte would break framing.
            if (f.any { it == TtoopFrame.SEP || (i > 0 && it == '"') || it == TtoopFrame.START || it !in ' '..'~' })
                throw FrameLimitException("alan[$i] geçersiz karakter içeriyor: '$f'")
        }
        val out = ArrayList<Byte>(64)
        var crc = 0xFFFF
        // CRC $'den başlar; LEN baytı yerine 'N' katılır, CRC alanı hariç tutulur.
        fun emitAndCrc(c: Char) { out.add(c.code.toByte()); crc = Crc16Modbus.update(crc, c.code) }
        emitAndCrc(TtoopFrame.START)
        emitAndCrc(frame.cmd)
        out.add(frame.lengthByte.toByte())
        crc = Crc16Modbus.update(crc, TtoopFrame.CRC_LENGTH_PLACEHOLDER.code) // CRC'ye LEN yerine 'N' katılır
        for (f in frame.fields) { for (ch in f) emitAndCrc(ch); emitAndCrc(TtoopFrame.SEP) } // her alanda sondaki ayraç
        // The CRC is written in decimal without padding. For example, 1234 becomes "1234", and
        // values reach at most 65535.
        for (ch in crc.toString()) out.add(ch.code.toByte())
        out.add(TtoopFrame.SEP.code.toByte())                                  // CRC sonrası son ayraç
        return out.toByteArray()
    }

    /**
     * The command is always 'T' and each argument is stringified. For example, encode("A", 5)
     * gives fields ["A","5"] and LEN 3.
     */
    fun encode(vararg fields: Any): ByteArray = encode(TtoopFrame(TtoopFrame.CMD_TTOOP, fields.map { it.toString() }))
}
