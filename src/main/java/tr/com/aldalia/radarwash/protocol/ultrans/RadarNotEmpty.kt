package tr.com.aldalia.radarwash.protocol.ultrans

/** Radar read is answered once any reply has arrived. */
internal object RadarNotEmpty : (List<UltraReply>) -> Boolean {
    /**
     * The reply type is not checked.
     */
    override fun invoke(replies: List<UltraReply>): Boolean = replies.isNotEmpty()
}
