package tr.com.aldalia.radarwash.protocol.ota

/** OTA yükleme kuralları. */
object OtaPolicy {
    /** İmzasız paket istisnası yalnız hata ayıklama derlemesinde ve tezgâh kartında (ULTRANS-99xx). */
    fun benchException(debug: Boolean, linkName: String?): Boolean =
        debug && FirmwarePackage.isBenchCard(linkName)
}
