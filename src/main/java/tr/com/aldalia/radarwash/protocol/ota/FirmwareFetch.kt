package tr.com.aldalia.radarwash.protocol.ota

/** İndirme sonucu (hata yoksa paket hazır). */
sealed interface FirmwareFetch {
    data class Ok(val release: FirmwareRelease, val pkg: FirmwarePackage) : FirmwareFetch
    /** @param kind hata türü: yayın yok ≠ gerçek hata. */
    data class Failed(val reason: String, val kind: Kind = Kind.OTHER) : FirmwareFetch

    /**
     * OTHER is the default for failures without a specific kind.
     */
    enum class Kind { NOT_PUBLISHED, NETWORK, INVALID, UP_TO_DATE, OTHER }
}
