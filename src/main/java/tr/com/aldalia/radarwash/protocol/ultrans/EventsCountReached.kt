/*
 * Reports an event read complete once enough EventEntry replies follow a leading EventHeader
 * reply.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

internal class EventsCountReached(
    private val count: Int,
) : (List<UltraReply>) -> Boolean {
    override fun invoke(replies: List<UltraReply>): Boolean {
        val hdr = replies.firstOrNull() as? UltraReply.EventHeader ?: return false
        // The request is capped at the header's total, so count 10 with total 4 waits for only 4
        // entries.
        val target = count.coerceAtMost(hdr.total)
        val received = replies.count { it is UltraReply.EventEntry }
        return received >= target
    }
}
