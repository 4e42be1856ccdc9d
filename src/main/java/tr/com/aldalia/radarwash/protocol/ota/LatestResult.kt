package tr.com.aldalia.radarwash.protocol.ota

/**
 * Güncelleme manifest sorgusunun sonucu. Yayında sürüm olmaması ([NotPublished]) ile
 * ağa çıkılamaması ([Network]) ayrı hâllerdir.
 */
sealed interface LatestResult {
    data class Ok(val release: FirmwareRelease) : LatestResult

    /** Güvenilmeyen veya biçimsiz içerik. */
    data class Invalid(val detail: String) : LatestResult

    data class Network(val detail: String?) : LatestResult

    /** Manifest yayında yok. */
    data object NotPublished : LatestResult
}
