package tr.com.aldalia.radarwash.protocol.ota

/**
 * OTA serbest metin (`OTA,…`) mesajlarını gelen bayt parçalarından ayırır.
 *
 * CR/LF atılır. Bir mesaj ya bir sonraki `OTA,` ile biter ya da tamamlanmış
 * göründükten sonra [quietMs] boyunca bayt gelmeyince çıkarılır.
 */
class OtaTextParser(private val quietMs: Long = DEFAULT_QUIET_MS) {

    private val buf = StringBuilder()
    private var lastByteAtMs = 0L

    /** [bytes] eklendikten sonra çıkarılabilen mesajlar (geliş sırasıyla). */
    fun feed(bytes: ByteArray, nowMs: Long): List<OtaText> {
        // An empty feed does not refresh the quiet timer, so it behaves like tick.
        if (bytes.isNotEmpty()) lastByteAtMs = nowMs
        for (b in bytes) {
            // Each byte becomes one char by its value; bytes at or above 0x80 turn into chars in
            // U+FF80..U+FFFF.
            val c = b.toInt().toChar()
            if (c != '\r' && c != '\n') buf.append(c)
        }
        return drain(nowMs, force = false)
    }

    /** Bayt gelmese de sessizlik süresi dolan mesajı çıkarır. */
    fun tick(nowMs: Long): List<OtaText> = drain(nowMs, force = false)

    /** Sessizlik beklemeden, tamamlanmış son mesajı da çıkarır. */
    fun flush(): List<OtaText> = drain(Long.MAX_VALUE, force = true)

    private fun drain(nowMs: Long, force: Boolean): List<OtaText> {
        val out = ArrayList<OtaText>(2)
        while (true) {
            val start = buf.indexOf("OTA,")
            if (start < 0) {
                // Parçaya bölünmüş "OTA," başını gelecek paket tamamlayabilir: son 3 karakter kalır.
                if (buf.length > 3) buf.delete(0, buf.length - 3)
                return out
            }
            if (start > 0) buf.delete(0, start)
            val line = buf.toString()
            if (!OtaText.recognizable(line)) {
                // Arkasında yeni bir "OTA," başı varsa tanınmayan baş atlanır.
                val next = line.indexOf("OTA,", 1)
                if (next > 0) { buf.delete(0, next); continue }
                // Tanınmayan baş sonsuza dek tamponda kalıp akışı kilitlemesin.
                if (buf.length > MAX_BUFFER) buf.delete(0, buf.length - 3)
                return out
            }
            // The search starts at 1 so it skips the message's own "OTA," at index 0.
            val next = line.indexOf("OTA,", 1)
            if (next > 0) {
                // Sonraki mesaj başladı: öncekinin sonu kesindir.
                val msg = line.substring(0, next).trimEnd(',')
                buf.delete(0, next)
                out.add(OtaText.parseFields(msg))
                continue
            }
            // With the last byte at 1000 ms and quietMs 50, a complete message is emitted by a
            // call at 1050 or later.
            if (OtaText.isComplete(line) && (force || nowMs - lastByteAtMs >= quietMs)) {
                buf.delete(0, line.length)
                out.add(OtaText.parseFields(line))
                continue
            }
            return out
        }
    }

    companion object {
        const val DEFAULT_QUIET_MS = 50L
        const val MAX_BUFFER = 512
    }
}
