package tr.com.aldalia.radarwash.protocol.ota

/**
 * Tek OTA denemesinin ilerlemesi.
 */
data class OtaProgress(
    /** Yürütülen aşama. */
    val stage: OtaStage,
    /** Yollanan blok sayısı. */
    val blocksSent: Int,
    /** Doğrulanan blok sayısı. */
    val blocksConfirmed: Int,
    /** Firmware toplam blok sayısı. */
    val totalBlocks: Int,
    /** Kartın bildirdiği durum kodu. */
    val cardState: Int,
    /** Geçen süre (ms). */
    val elapsedMs: Long = 0L,
    /** Kalan süre tahmini (ms); yoksa boş. */
    val etaMs: Long? = null,
) {
    /** Doğrulanan blok yüzdesi (0..100). */
    val percent: Int
        get() = if (totalBlocks == 0) 0 else (blocksConfirmed * 100 / totalBlocks).coerceIn(0, 100)
}
