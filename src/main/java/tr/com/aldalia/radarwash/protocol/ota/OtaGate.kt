package tr.com.aldalia.radarwash.protocol.ota

/** Doğrudan güncellemede bootloader'a giriş ve etkin sürümü okuma kapısı. */
interface OtaGate {
    /** Kartı bootloader'a geçirmeyi ister. */
    suspend fun enterBootloader(): OtaEnter

    /** Kartın bildirdiği yazılım sürümü metni; okunamazsa null. */
    suspend fun firmwareVersion(): String?
}
