package tr.com.aldalia.radarwash.protocol.ultrans

/** Login is answered once any reply has arrived. */
internal object LoginNotEmpty : (List<UltraReply>) -> Boolean {
    /**
     * The reply type is not checked.
     */
    override fun invoke(replies: List<UltraReply>): Boolean = replies.isNotEmpty()
}
