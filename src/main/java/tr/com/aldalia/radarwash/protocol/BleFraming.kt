package tr.com.aldalia.radarwash.protocol

/**
 * BLE çerçeveleme yardımcıları.
 *
 *  1. **Gönderim (write):** [chunk] çerçeveyi ATT yük boyutunda dilimlere böler.
 *  2. **Alma (notify):** MCU yanıtı ardışık notification'lara bölünmüş gelebilir;
 *     [Reassembler] bunları [TtoopDecoder]'a besler ve
 *     [MCU_BLE_INTER_BYTE_TIMEOUT_MS]'i aşan sessizlikten sonra yarım kalmış
 *     çerçeveyi bırakır.
 */
object BleFraming {
    /** Varsayılan ATT notification yükü (bayt). */
    const val DEFAULT_ATT_PAYLOAD = 20

    /** Baytlar arasında > bu kadar sessizlik → kısmi çerçeve bırakılır. */
    const val MCU_BLE_INTER_BYTE_TIMEOUT_MS: Long = 500L

    /** MCU paket zaman aşımı (ms). */
    const val MCU_BLE_PACKET_TIMEOUT_MS: Long = 500L

    /** [data]'yı [mtuPayload]-bayt dilimlere böl. Boşsa boş liste döner.
     *  [mtuPayload] > 0 olmak zorunda. */
    fun chunk(data: ByteArray, mtuPayload: Int = DEFAULT_ATT_PAYLOAD): List<ByteArray> {
        require(mtuPayload > 0) { "mtuPayload > 0 olmalı" }
        if (data.isEmpty()) return emptyList()
        // For example, 45 bytes at 20 give slices of 20, 20 and 5.
        return data.asIterable().chunked(mtuPayload) { it.toByteArray() }
    }

    /**
     * Notification'ları zaman aşımı farkındalıklı yeniden montajlayan geçit.
     * Zaman aşımı tetiklendiyse yarım kalmış çerçeve önce bırakılır,
     * yeni bayt temiz yeni çerçeve doğurur. Saat [onNotification]'a
     * `nowMs` parametresiyle dışarıdan verilir.
     */
    class Reassembler(
        private val decoder: TtoopDecoder = TtoopDecoder(),
        private val interByteTimeoutMs: Long = MCU_BLE_INTER_BYTE_TIMEOUT_MS,
    ) {
        /** Zaman aşımı nedeniyle bırakılan yarım kalmış çerçeve sayısı. */
        var droppedPartialFrames: Int = 0
            private set

        /** Son baytın alındığı zaman (null = henüz bayt akmadı). */
        private var lastByteAtMs: Long? = null

        /**
         * [chunk]'ı işle. [nowMs] = bu chunk'ın ALINDIĞI an (ms). Boş chunk
         * zaman aşımı kontrolünü yine yapar ama son bayt zamanını güncellemez.
         */
        fun onNotification(chunk: ByteArray, nowMs: Long): List<TtoopDecodeResult> {
            val last = lastByteAtMs
            // Only a gap while the decoder is mid-frame drops anything; idle gaps between frames
            // are harmless. The test is strict: with 500 ms, a 500 ms gap keeps the partial frame,
            // 501 drops it.
            if (last != null && decoder.inFrame && (nowMs - last) > interByteTimeoutMs) {
                // Reset before feeding, so this chunk starts a fresh frame instead of extending
                // stale bytes.
                decoder.reset()
                droppedPartialFrames++
            }
            // Empty chunks never refresh the time, so they cannot keep a stale partial frame
            // alive.
            if (chunk.isNotEmpty()) lastByteAtMs = nowMs
            return decoder.feedAll(chunk)
        }

        fun reset() {
            decoder.reset()
            lastByteAtMs = null
        }
    }
}
