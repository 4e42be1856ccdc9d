/*
 * Passes each incoming byte chunk, stamped with the client's clock, to the client's reassembler.
 * Each decoded frame is published and then handed to the client for delivery. CRC mismatches only
 * increment a counter, and other results are dropped.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

import kotlinx.coroutines.flow.FlowCollector
import tr.com.aldalia.radarwash.protocol.TtoopDecodeResult

internal class UltraFrameCollector(private val client: UltraClient) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        val now = client.nowMs()
        val results = client.reassembler.onNotification(value, now)
        for (r in results) {
            when (r) {
                is TtoopDecodeResult.Ok -> {
                    client._frames.tryEmit(r.frame)
                    client.deliver(r.frame)
                }
                is TtoopDecodeResult.CrcMismatch -> client.crcErrors++
                else -> {}
            }
        }
    }
}
