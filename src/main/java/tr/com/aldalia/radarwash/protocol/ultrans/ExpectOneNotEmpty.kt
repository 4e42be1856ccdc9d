package tr.com.aldalia.radarwash.protocol.ultrans

/** Wait for any reply; no specific reply type required. */
internal object ExpectOneNotEmpty : (List<UltraReply>) -> Boolean {
    /**
     * Only an empty list stays incomplete.
     */
    override fun invoke(replies: List<UltraReply>): Boolean = replies.isNotEmpty()
}
