package tr.com.aldalia.radarwash.protocol.ota

/** Cihazdan OTA metinlerini sırayla alan kanal. */
interface OtaChannel {
    /** Sonraki metni en çok [timeoutMs] bekleyerek döndürür. */
    suspend fun next(timeoutMs: Long): OtaText
}
