package tr.com.aldalia.radarwash.protocol.ota

/** OTA tel (bağlantı) hatası. */
class OtaWireException(message: String) : Exception(message)
