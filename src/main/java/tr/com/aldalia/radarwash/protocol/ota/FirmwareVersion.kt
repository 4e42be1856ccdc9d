package tr.com.aldalia.radarwash.protocol.ota

/**
 * Sıralı sürüm değeri: (x << 16) | (y << 8) | z. İki parçalı sürümde z = 0 sayılır.
 * Her parça 0..255 aralığında olmalıdır.
 */
object FirmwareVersion {
    /** 2 veya 3 parçalı sürüm metnini çözer; başka her biçim null. */
    fun parse(text: String): Long? {
        val p = text.trim().split('.')
        if (p.size !in 2..3) return null
        val n = p.map { it.toIntOrNull()?.takeIf { v -> v in 0..255 } ?: return null }
        return (n[0].toLong() shl 16) or (n[1].toLong() shl 8) or
            (if (n.lastIndex >= 2) n[2] else 0).toLong()
    }

    /**
     * Sürüm metninin başındaki sürümü okur; eşleşme yoksa veya eşleşen kısım sürüm olarak
     * çözülemezse null döner.
     */
    fun parseLeading(text: String): Long? =
        Regex("""^\d+\.\d+(?:\.\d+)?""").find(text.trim())?.value?.let(::parse)

    /** x.y; z>0 ise x.y.z. */
    fun format(v: Long): String {
        val x = (v ushr 16) and 0xFF
        val y = (v ushr 8) and 0xFF
        val z = v and 0xFF
        return if (z == 0L) "$x.$y" else "$x.$y.$z"
    }
}
