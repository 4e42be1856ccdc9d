package tr.com.aldalia.radarwash.protocol.ota

/**
 * Sunucudaki `latest.json` manifestinin ayrıştırılmış hâli. Ayrıştırıcı salt JVM'dir:
 * eksik veya biçimsiz zorunlu alanlar ya da beklenen kökün dışındaki URL ve sınır dışı boyut
 * reddedilir. [parse]'a JSON METNİ verilir (ağ çağrısı ayrı katman).
 */
data class FirmwareRelease(
    val family: String,
    /** Manifestteki sürüm metni. */
    val versionText: String,
    /** Karşılaştırma biçimi: (x << 16) | (y << 8) | z. */
    val version: Long,
    val url: String,
    /** Küçük harfe çevrilmiş özet. */
    val sha256: String,
    /** Paket boyutu; [MAX_PACKAGE_BYTES] sınırına sığmalı. */
    val size: Long,
    /** Bu sürüme yükseltebilmek için gereken en düşük uygulama sürümkodu. */
    val minAppVersionCode: Int,
    /** Yayın hattı: `product` (varsayılan) YA DA `test`. */
    val channel: String = CHANNEL_PRODUCT,
) {
    /**
     * Güncelleme adayı yalnız KARTIN şu anki sürümünden ÜSTTEKİ ise geçerli. Bilinmeyen sürüm
     * (null) adayı kabul eder; sürüm eşitliği veya geriye gidiş reddedilir.
     */
    fun isNewerThan(cardVersion: Long?): Boolean = cardVersion == null || version > cardVersion

    /** Uygulama sürümkodu [minAppVersionCode]'dan küçük değilse true. */
    fun supportedBy(appVersionCode: Int): Boolean = appVersionCode >= minAppVersionCode

    companion object {
        /** Kararlı manifest adresi. */
        const val LATEST_URL = "https://firmware-host.example/radarwash/firmware/latest.json"

        /** Test hattının manifest adresi. */
        const val TEST_LATEST_URL = "https://firmware-host.example/radarwash/firmware-test/latest.json"

        const val CHANNEL_PRODUCT = "product"
        const val CHANNEL_TEST = "test"

        /** Paket URL'si beklenen kökün (https + prefix) altında kalmalı; aksi halde reddedilir. */
        const val URL_PREFIX = "https://firmware-host.example/radarwash/"

        /** En büyük paket boyutu; aşan manifest reddedilir. */
        const val MAX_PACKAGE_BYTES = 256L * 1024L

        fun parse(json: String, urlPrefix: String = URL_PREFIX): FirmwareRelease? {
            val fields = Regex("\"([A-Za-z0-9_]+)\"\\s*:\\s*(\"[^\"\\\\]*\"|-?[0-9]+)").findAll(json)
                .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
            val family = fields["family"]?.takeIf { it.isNotBlank() } ?: return null
            val text = fields["version"] ?: return null
            val version = FirmwareVersion.parse(text) ?: return null
            // Ek sayısal sürüm alanı varsa aynı sürümü göstermeli.
            fields[""]?.toLongOrNull()?.let { if (it != version) return null }
            val url = fields["url"] ?: return null
            if (!url.startsWith("https://") || !url.startsWith(urlPrefix)) return null
            val sha = fields["sha256"]?.lowercase() ?: return null
            if (!sha.matches(Regex("[0-9a-f]{64}"))) return null
            val size = fields["size"]?.toLongOrNull() ?: return null
            if (size !in 1..MAX_PACKAGE_BYTES) return null
            // Kanal yoksa product sayılır; bilinmeyen bir kanal değeri reddedilir.
            val channel = fields["channel"] ?: CHANNEL_PRODUCT
            if (channel != CHANNEL_PRODUCT && channel != CHANNEL_TEST) return null
            val minApp = fields["minAppVersionCode"]?.toIntOrNull() ?: 0
            return FirmwareRelease(family, text, version, url, sha, size, minApp, channel)
        }
    }
}
