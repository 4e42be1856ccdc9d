package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * Tel-seviyesi protokol hatası.
 */
class UltraProtocolException(message: String) : Exception(message)
