package tr.com.aldalia.radarwash.protocol.ultrans

// Default wall-clock source handed to the reassembler.
internal object UltraClientNowMs : () -> Long {
    /**
     * This is wall-clock time, so it can jump if the system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
