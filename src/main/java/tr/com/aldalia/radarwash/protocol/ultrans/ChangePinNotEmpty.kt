package tr.com.aldalia.radarwash.protocol.ultrans

/** Accepts any non-empty reply to a PIN change. */
internal object ChangePinNotEmpty : (List<UltraReply>) -> Boolean {
    /**
     * Reply content is not inspected.
     */
    override fun invoke(replies: List<UltraReply>): Boolean = replies.isNotEmpty()
}
