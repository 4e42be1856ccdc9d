package tr.com.aldalia.radarwash.protocol.ultrans

/** Returns true once the header's count of param values has been received; false without a header. */
internal object ParamListComplete : (List<UltraReply>) -> Boolean {
    override fun invoke(replies: List<UltraReply>): Boolean {
        val hdr = replies.firstOrNull() as? UltraReply.ParamListHeader ?: return false
        val received = replies.count { it is UltraReply.ParamValue }
        // Only ParamValue replies count, so a header count of 0 completes on the header alone.
        return received >= hdr.count
    }
}
