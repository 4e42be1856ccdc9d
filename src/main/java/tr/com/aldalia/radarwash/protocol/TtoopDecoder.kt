/*
 * Reassembles TTOOP frames from a byte stream, one byte at a time, keeping its state between calls
 * so a frame may span several chunks. After '$' it reads the command byte and then LEN, which
 * counts the data fields plus the trailing CRC field. It then collects the comma-separated fields
 * while running CRC-16/Modbus. The separator that closes the CRC field makes finish compare the
 * decimal CRC text with the computed value and return Ok or CrcMismatch.
 */
package tr.com.aldalia.radarwash.protocol

/**
 * @param acceptLegacyTxCrc true ise, sondaki ayracı da CRC'ye katan eski hesap da kabul edilir.
 */
class TtoopDecoder(private val acceptLegacyTxCrc: Boolean = true) {

    private enum class State { IDLE, CMD, LEN, FIELDS }
    private var state = State.IDLE
    private var cmd = ' '
    private var declaredLen = 0
    private var fieldIndex = 0
    private val fields = ArrayList<StringBuilder>()
    private var crc = 0xFFFF
    private var inQuotes = false
    private var sawSeparator = false
    private var overflow = false

    val inFrame: Boolean get() = state != State.IDLE

    fun reset() {
        state = State.IDLE; fields.clear(); crc = 0xFFFF
        inQuotes = false; sawSeparator = false; overflow = false; fieldIndex = 0; declaredLen = 0
    }

    fun feed(b: Int): TtoopDecodeResult? {
        val byte = b and 0xFF
        when (state) {
            // Bytes other than '$' are dropped while idle. The start byte seeds the CRC.
            State.IDLE -> if (byte == TtoopFrame.START.code) { reset(); crc = Crc16Modbus.update(0xFFFF, byte); state = State.CMD }
            State.CMD -> { crc = Crc16Modbus.update(crc, byte); cmd = byte.toChar(); state = State.LEN }
            State.LEN -> {
                // The raw LEN value never enters the CRC. 'N' is used in its place, matching the
                // encoder.
                crc = Crc16Modbus.update(crc, TtoopFrame.CRC_LENGTH_PLACEHOLDER.code)
                declaredLen = byte; fieldIndex = 0; fields.clear(); fields.add(StringBuilder())
                inQuotes = false; sawSeparator = false
                // LEN 0 or above 64 returns to IDLE with no result, so the rest of that frame is
                // skipped until the next '$'.
                state = if (declaredLen == 0 || declaredLen > MAX_RX_LEN) State.IDLE else State.FIELDS
            }
            State.FIELDS -> return feedField(byte)
        }
        return null
    }

    private fun feedField(b: Int): TtoopDecodeResult? {
        val ch = b.toChar()
        if (ch == TtoopFrame.SEP && !inQuotes) {
            // The unquoted separator after the last (CRC) field ends the frame. For example, with
            // LEN 3, fields 0 and 1 are data, field 2 is the CRC, and the third comma calls
            // finish.
            if (fieldIndex == declaredLen - 1) return finish()
            sawSeparator = true; fieldIndex++; fields.add(StringBuilder())
            // Separators closing data fields, including the one after the last data field, are
            // part of the CRC, as the encoder emits them.
            if (fieldIndex < declaredLen) crc = Crc16Modbus.update(crc, b)
            return null
        }
        // Quotes toggle only once a separator has been seen. They enter the CRC but are not
        // stored. While quoted, a comma is stored as field text.
        if (ch == '"' && sawSeparator) { inQuotes = !inQuotes; crc = Crc16Modbus.update(crc, b); return null }
        // Son (CRC) alanının karakterleri CRC'ye katılmaz.
        if (fieldIndex < declaredLen - 1) crc = Crc16Modbus.update(crc, b)
        val sb = fields[fieldIndex]
        // Extra characters are dropped but the frame is still consumed to its end. The overflow
        // flag then forces CrcMismatch.
        if (sb.length < MAX_RX_FIELD_CHARS) sb.append(ch) else overflow = true
        return null
    }

    private fun finish(): TtoopDecodeResult {
        val all = fields.map { it.toString() }
        val frame = TtoopFrame(cmd, all.dropLast(1))
        // Surrounding whitespace is allowed. Non-numeric text gives null, which is reported as
        // declared -1.
        val declared = all.last().trim().toIntOrNull()
        val computed = crc
        val wasOverflow = overflow
        // The decoder is reset before returning, so the next byte starts a fresh search for '$'.
        reset()
        // The legacy value also covers one more ',' after the last data separator. It is accepted
        // only when acceptLegacyTxCrc is set.
        val legacy = Crc16Modbus.update(computed, TtoopFrame.SEP.code)
        val ok = !wasOverflow && declared != null &&
                (declared == computed || (acceptLegacyTxCrc && declared == legacy))
        return if (ok) TtoopDecodeResult.Ok(frame, declared!!)
               else TtoopDecodeResult.CrcMismatch(frame, computed, declared ?: -1)
    }

    /** Bir parçadaki tüm baytları işler; tamamlanan her çerçeve için bir sonuç döner. */
    fun feedAll(data: ByteArray): List<TtoopDecodeResult> = buildList {
        for (b in data) feed(b.toInt())?.let { add(it) }
    }

    companion object {
        const val MAX_RX_LEN = 64          // gövde üst sınırı; üstü → drop
        const val MAX_RX_FIELD_CHARS = 128 // alan üst sınırı; aşılırsa çerçeve CRC hatası sayılır
    }
}
