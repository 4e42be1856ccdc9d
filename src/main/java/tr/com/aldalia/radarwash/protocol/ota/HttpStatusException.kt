package tr.com.aldalia.radarwash.protocol.ota

/** Beklenmeyen HTTP durum kodu. */
class HttpStatusException(val status: Int) : Exception("HTTP $status")
