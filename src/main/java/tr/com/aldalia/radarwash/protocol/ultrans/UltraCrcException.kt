package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * Ultrans çerçevesinde CRC hatası.
 */
class UltraCrcException(message: String) : Exception(message)
