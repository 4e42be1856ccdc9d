package tr.com.aldalia.radarwash.ble

/**
 * TX trace maskeleme: `6,1,` ve `6,3,` paketlerindeki 4–8 haneli sayısal
 * alanlar aynı uzunlukta `*` ile değiştirilir; diğer metin olduğu gibi kalır.
 */
object TraceMask {
    private val LOGIN = Regex("""(6,1,)([0-9]{4,8})(?=,)""")
    /**
     * Only fields of 4–8 digits followed by a comma are masked. For example, "6,3,1234,56789,"
     * becomes "6,3,****,*****,".
     */
    private val CHANGE = Regex("""(6,3,)([0-9]{4,8}),([0-9]{4,8})(?=,)""")

    /**
     * TX payload debug-maskeli metin. Yazdırılabilir ASCII dışındaki baytlar
     * '.' olur; ardından hassas alanlar maskelenir.
     */
    fun maskTx(bytes: ByteArray): String {
        val s = buildString {
            for (b in bytes) {
                // Masking with 0xFF turns negative bytes into 128–255, so they print as '.'.
                val c = b.toInt() and 0xFF
                append(if (c in 0x20..0x7E) c.toChar() else '.')
            }
        }
        return maskText(s)
    }

    /** Metni debug-maskele (halihazırda okunabilir metin için). */
    fun maskText(text: String): String =
        text.replace(CHANGE) { m ->
            m.groupValues[1] + "*".repeat(m.groupValues[2].length) + "," +
                "*".repeat(m.groupValues[3].length)
        }.replace(LOGIN) { m ->
            m.groupValues[1] + "*".repeat(m.groupValues[2].length)
        }
}
