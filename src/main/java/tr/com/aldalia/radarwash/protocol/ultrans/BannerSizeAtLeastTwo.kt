package tr.com.aldalia.radarwash.protocol.ultrans

/** Banner is complete once at least two replies have arrived. */
internal object BannerSizeAtLeastTwo : (List<UltraReply>) -> Boolean {
    /**
     * Replies of any type count toward the two.
     */
    override fun invoke(replies: List<UltraReply>): Boolean = replies.size >= 2
}
