package tr.com.aldalia.radarwash.protocol.ultrans

data class ParamTable(
    val values: Map<Int, Int>,   // id → değer
    val announcedCount: Int,     // cihazın bildirdiği toplam parametre sayısı
) {
    /**
     * With announcedCount 0 the table is never complete, whatever values holds.
     */
    val complete: Boolean get() = announcedCount > 0 && values.size >= announcedCount
    val missing: Int get() = (announcedCount - values.size).coerceAtLeast(0)
}
