package tr.com.aldalia.radarwash.protocol.ota

import kotlin.math.max

/**
 * OTA akış zamanlamaları (ms). [forBaud] seri hatlar için parça boşluğunu
 * baud hızından hesaplar.
 */
data class OtaTiming(
    val chunkBytes: Int = BLE_MTU_BYTES,
    val chunkGapMs: Long = 10,             // veri yazmaları arası boşluk
    val controlGapMs: Long = CONTROL_MIN_GAP_MS, // kontrol emirleri arası boşluk
    val idleGapMs: Long = IDLE_GAP_MS,
    val ackTimeoutMs: Long = ACK_TIMEOUT_MS,
    val drainMs: Long = DRAIN_MS,
    val resyncBytes: Int = RESYNC_BYTES,
    val resyncWaitMs: Long = RESYNC_WAIT_MS,
) {
    companion object {
        const val BLE_MTU_BYTES = 20
        const val BLE_CHAR_BITS = 10  // 8N1: başlangıç + 8 veri + durdurma = bayt başına bit
        const val BLE_GAP_K = 2.16
        const val BLE_GAP_FLOOR_MS = 10L

        const val CONTROL_MIN_GAP_MS = 10L
        const val IDLE_GAP_MS = 60L

        const val ACK_TIMEOUT_MS = 2000L
        const val ACK_POLL_MS = 5L

        const val DRAIN_MS = 1200L
        const val RESYNC_BYTES = 16
        const val RESYNC_WAIT_MS = 1200L
        const val ACK_COLLECT_MS = 1500L

        const val DEFAULT_BAUD = 115200

        /**
         * [baud] hızında (8N1) [chunkBytes] baytlık parçanın ardından beklenecek
         * süre (ms), [BLE_GAP_FLOOR_MS] tabanıyla.
         */
        fun chunkGapMsForBaud(baud: Int, chunkBytes: Int = BLE_MTU_BYTES): Long {
            require(baud > 0) { "baud pozitif olmalı: $baud" }
            // At 115200 baud with 20 bytes: 20 × 2.16 × 10 × 1000 / 115200 = 3.75 ms. At 9600 baud
            // it gives 45 ms.
            val ms = (chunkBytes * BLE_GAP_K * BLE_CHAR_BITS * 1000.0) / baud
            // toLong truncates, so 3.75 becomes 3 and the floor then raises it to 10 ms.
            return max(BLE_GAP_FLOOR_MS, ms.toLong())
        }

        /** Belirtilen baud'a uygun seri varsayılanları. */
        fun forBaud(baud: Int = DEFAULT_BAUD): OtaTiming =
            OtaTiming(chunkGapMs = chunkGapMsForBaud(baud))
    }
}
