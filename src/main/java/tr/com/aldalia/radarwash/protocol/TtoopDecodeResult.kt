package tr.com.aldalia.radarwash.protocol

/** [TtoopDecoder] çıktısı. */
sealed interface TtoopDecodeResult {
    /** Doğrulanmış çerçeve ve CRC'si. */
    data class Ok(
        val frame: TtoopFrame,
        val crc: Int,
    ) : TtoopDecodeResult

    /** Çerçeve çıkarıldı ama CRC tutmadı (veri bozulmuş). */
    data class CrcMismatch(val frame: TtoopFrame, val expected: Int, val actual: Int) : TtoopDecodeResult
}
