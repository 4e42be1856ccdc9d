/*
 * Treats a layout read as answered once any reply has arrived.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

internal object LayoutReadNotEmpty : (List<UltraReply>) -> Boolean {
    override fun invoke(replies: List<UltraReply>): Boolean = replies.isNotEmpty()
}
