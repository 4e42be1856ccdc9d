package tr.com.aldalia.radarwash.protocol

/** CRC-16 Modbus (poly 0xA001 yansıtılmış, init 0xFFFF, xorout yok). */
internal object Crc16Modbus {
    fun update(register: Int, b: Int): Int {
        // Masking with 0xFF keeps a sign-extended negative byte, like -1, from corrupting the high
        // bits.
        var crc = register xor (b and 0xFF)
        repeat(8) {
            crc = if ((crc and 0x0001) != 0) (crc ushr 1) xor 0xA001 else (crc ushr 1)
        }
        return crc and 0xFFFF
    }

    fun compute(data: ByteArray): Int = data.fold(0xFFFF) { c, b -> update(c, b.toInt()) }
}
