package tr.com.aldalia.radarwash.protocol.ota

/** Protokol katmanının ağa olan bağımlılığı: bir getirme arayüzü. */
interface HttpGetter {
    /** [url] adresinden en çok [maxBytes] bayt okur. */
    suspend fun get(url: String, maxBytes: Long): ByteArray
}
