package tr.com.aldalia.radarwash.protocol.ultrans

/** Zaman aşımı hatası. */
class UltraTimeoutException(message: String) : Exception(message)
