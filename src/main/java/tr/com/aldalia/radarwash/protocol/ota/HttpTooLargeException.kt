package tr.com.aldalia.radarwash.protocol.ota

/** Yanıt [maxBytes] sınırını aştı. */
class HttpTooLargeException(maxBytes: Long) : Exception("yanıt $maxBytes")
