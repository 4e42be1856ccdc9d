package tr.com.aldalia.radarwash.protocol.ota

/**
 * Yayinlanan uygulama surumunun manifesti.
 *
 * Kaynak: [LATEST_URL].
 */
data class AppRelease(
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val minSupportedVersionCode: Int,
) {
    /** Bu surum, yuklu [currentVersionCode] uzerinde mi. */
    fun newerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode

    /**
     * Yuklu surum [minSupportedVersionCode] altindaysa guncelleme zorunludur.
     */
    fun requiredFor(currentVersionCode: Int): Boolean =
        currentVersionCode < minSupportedVersionCode

    companion object {
        const val PACKAGE = "tr.com.aldalia.radarwash.servis"
        const val LATEST_URL = "https://updates.example/ota/app-latest.json"

        /** APK adresinin baslamasi gereken onek. */
        const val URL_PREFIX = "https://updates.example/ota/"

        /** Guvenlik tavani — manifestteki `size` bundan buyukse reddedilir. */
        const val MAX_APK_BYTES = 200L * 1024 * 1024

        /** Manifesti ayristirir; eksik ya da gecersiz bir alan varsa null doner. */
        fun parse(json: String, urlPrefix: String = URL_PREFIX): AppRelease? {
            val f = HashMap<String, String>()
            // Only flat string values without quotes or backslashes, and integer values, are
            // captured. If a key appears twice, the last one wins.
            Regex("\"([A-Za-z0-9_]+)\"\\s*:\\s*(\"[^\"\\\\]*\"|-?[0-9]+)")
                .findAll(json)
                .forEach { f[it.groupValues[1]] = it.groupValues[2].trim('"') }

            val pkg = f["package"] ?: return null
            if (pkg != PACKAGE) return null

            // Values outside Int range fail toIntOrNull, so the manifest is rejected.
            val code = f["versionCode"]?.toIntOrNull()?.takeIf { it > 0 } ?: return null
            val name = f["versionName"]?.takeIf { it.isNotBlank() } ?: return null

            // Yalniz beklenen onekle baslayan HTTPS adresleri kabul edilir.
            val apk = f["apk"]
                ?.takeIf { it.startsWith("https://") && it.startsWith(urlPrefix) }
                ?: return null

            // Lowercasing first lets uppercase hex pass, and the stored digest is always
            // lowercase.
            val sha = f["sha256"]?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                ?: return null

            // The upper bound is 200 * 1024 * 1024 = 209,715,200 bytes.
            val size = f["size"]?.toLongOrNull()?.takeIf { it in 1..MAX_APK_BYTES } ?: return null

            // A missing or negative value becomes 0, so requiredFor is false for any non-negative
            // installed code.
            val minCode = f["minSupportedVersionCode"]?.toIntOrNull()?.takeIf { it >= 0 } ?: 0

            return AppRelease(pkg, code, name, apk, sha, size, minCode)
        }
    }
}
