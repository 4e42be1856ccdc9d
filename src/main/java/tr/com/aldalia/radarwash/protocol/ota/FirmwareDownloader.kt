package tr.com.aldalia.radarwash.protocol.ota

import java.util.concurrent.CancellationException

/**
 * Sunucudan firmware indiren ve paketi yayına karşı ayıklayan üst katman.
 *
 *   1. `latest.json`u (önbellek-bayatsilici parametreyle) çek → [FirmwareRelease].
 *   2. Kanal + sürüm + uygulama-asgarisini doğrula (geçersiz paket asla "yeni" sayılmaz).
 *   3. Paketi yayındaki URL'den indir (üst sınırlı).
 *   4. Yayındaki `sha256` ve `size` ile doğrula (yarım indirme reddedilir).
 *   5. [FirmwarePackage.parse] ile içeriği çöz.
 *
 * Test kanalı: `firmware-test/`.
 */
class FirmwareDownloader(
    private val http: HttpGetter,
    /** `latest.json` tam URL'si (ör. `https://updates.example/fw/firmware/latest.json`). */
    private val latestUrl: String = "https://updates.example/fw/firmware/latest.json",
    /** Beklenen yayın kanalı (`product` / `test`). */
    private val channel: String = FirmwareRelease.CHANNEL_PRODUCT,
    /** Göreceli `url` alanlarının bağlanacağı taban ([FirmwareRelease.parse]'a geçilir). */
    private val urlPrefix: String = "https://updates.example/fw/",
) {

    /**
     * Drops the reason: NotPublished, Network and Invalid all become null.
     */
    suspend fun latest(): FirmwareRelease? = (latestResult() as? LatestResult.Ok)?.release

    /**
     * Yayını çek AMA sebebi sınıflandırarak. HTTP 404/410 → yayın yok
     * (yükleme-öncesi GÖRÜNÜR durum); ağ kopukluğu → sebebiniyle.
     */
    suspend fun latestResult(): LatestResult {
        val body = try {
            http.get(cacheBust(latestUrl), 16384L)
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the catch-all below would turn it into a
            // Network result.
            throw e
        } catch (e: HttpStatusException) {
            return if (e.status == 404 || e.status == 410) LatestResult.NotPublished
            else LatestResult.Invalid("HTTP ${e.status}") // sessiz yemek YASAK — görünür
        } catch (e: HttpTooLargeException) {
            // 16 KiB istemci üst sınırı; sunucu JSON'dan büyük bir şey verdi
            return LatestResult.Invalid(e.message ?: "çok büyük")
        } catch (e: Exception) {
            return LatestResult.Network(e.message)
        }
        // CDN/SPA 200 + HTML dönebilir — bunu Invalid değil YAYIN YOK say
        val txt = body.decodeToString()
        if (looksLikeHtml(txt))
            return LatestResult.NotPublished
        return FirmwareRelease.parse(txt, urlPrefix)?.let { LatestResult.Ok(it) }
            ?: LatestResult.Invalid("latest.json sözleşmeye uymuyor") // HTTP OK ama okunmuyor — görünür
    }

    /** HTML cevabını (SPA fallback / hata sayfası) NotPublished say — Invalid değil. */
    private fun looksLikeHtml(t: String): Boolean {
        val h = t.trimStart().take(64).lowercase()
        // Any body whose first non-blank character is '<' is treated as HTML, so it reports
        // NotPublished rather than Invalid.
        return h.startsWith("<!doctype html") || h.startsWith("<html") || h.startsWith("<")
    }

    private fun failure(r: LatestResult): FirmwareFetch.Failed = when (r) {
        is LatestResult.Ok -> error("Ok hata değil") // buraya gelinmez (çağıran sarmalamış)
        LatestResult.NotPublished ->
            FirmwareFetch.Failed(
                if (channel == FirmwareRelease.CHANNEL_PRODUCT)
                    "Saha için imzalı firmware henüz yayınlanmadı; tezgâh kartı için Test kanalını kullanın."
                else
                    "Bu kanalda henüz yayınlanmış firmware yok.",
                kind = FirmwareFetch.Kind.NOT_PUBLISHED,
            )
        is LatestResult.Network ->
            FirmwareFetch.Failed(
                "İnternet bağlantısı yok (sunucuya ulaşılamadı).",
                kind = FirmwareFetch.Kind.NETWORK,
            )
        is LatestResult.Invalid ->
            FirmwareFetch.Failed("Sunucu yanıtı geçersiz (${r.detail}).", kind = FirmwareFetch.Kind.INVALID)
    }

    /**
     * Yayını indir + doğrula + ayıkla. [appVersionCode] = **çalışan uygulamanın**
     * sürüm kodu (uygulama-asgari kapısı için).
     * Ağ/doğrulama hatasında [FirmwareFetch.Failed] döner (çökmez).
     */
    suspend fun fetch(appVersionCode: Int, cardVersion: Long? = null): FirmwareFetch {
        // İndirmeye GİRMEDEN önce manifest düzeyinde "yeni mi?": kartta zaten son
        // sürüm varken paket indirilmesin. cardVersion null = kart bilinmiyor → tam zincir.
        val rel = when (val r = latestResult()) {
            is LatestResult.Ok -> r.release
            else -> return failure(r)
        }
        if (rel.channel != channel) {
            // A channel mismatch uses the default kind OTHER.
            return FirmwareFetch.Failed(
                "Yayın kanalı '${rel.channel}', beklenen '$channel' — kullanılmadı."
            )
        }
        // Yanlış-güncel YASAĞI: counter AYNI ve etiket farklı = aynı
        // yazılım, "güncelleme" dedirtme. "Yeni" = counter GERİDE.
        if (cardVersion != null && cardVersion >= rel.version) {
            val cardTxt = FirmwareVersion.format(cardVersion)
            return FirmwareFetch.Failed(
                if (cardVersion != rel.version)
                    "Kart zaten güncel ($cardTxt; sunucudaki ${rel.versionText})"
                else
                    "Kart zaten güncel ($cardTxt)",
                kind = FirmwareFetch.Kind.UP_TO_DATE,
            )
        }
        if (!rel.supportedBy(appVersionCode)) {
            return FirmwareFetch.Failed("Bu paket için uygulamanın güncellenmesi gerekiyor (en az sürüm kodu ${rel.minAppVersionCode}).")
        }

        val raw = try {
            // The package body is capped at 256 KiB; anything larger lands in the catch-all below.
            http.get(rel.url, FirmwareRelease.MAX_PACKAGE_BYTES)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return FirmwareFetch.Failed("Paket indirilemedi: ${e.message}")
        }

        // The size check runs before hashing, so a truncated body gets its own message.
        if (raw.size.toLong() != rel.size) {
            return FirmwareFetch.Failed("Paket boyu ${raw.size} B, beklenen ${rel.size} B (yarım indirme).")
        }
        if (OtaHash.hex(OtaHash.sha256(raw)) != rel.sha256) {
            return FirmwareFetch.Failed("Paket doğrulanamadı (sha256 tutmuyor) — kullanılmadı.")
        }
        // Paketi çöz; biçim hatası FirmwarePackageException ile gelir.
        val pkg = try {
            FirmwarePackage.parse(raw)
        } catch (e: FirmwarePackageException) {
            return FirmwareFetch.Failed("Paket geçersiz: ${e.message}")
        }
        // KANAL-MATRİSİ zorlaması: ürün kanalında imzasız paket kabul edilmez;
        // imzasız paketler yalnız test kanalında.
        if (channel == FirmwareRelease.CHANNEL_PRODUCT && pkg.unsigned) {
            return FirmwareFetch.Failed(
                "Ürün kanalındaki paket İMZASIZ — kullanılmadı (imzasız paketler yalnız " +
                "tezgâh test kanalında)."
            )
        }
        // The package's own minimum is checked too, because it may be stricter than the release
        // field.
        if (!pkg.supportedBy(appVersionCode)) {
            return FirmwareFetch.Failed("Paket daha yeni bir uygulama gerektiriyor (sürüm kodu ${pkg.minAppVersionCode}).")
        }
        // Paket içeriği (aile + sürüm) yayın bilgisiyle örtüşmeli.
        if (pkg.family != rel.family || pkg.version != rel.version) {
            return FirmwareFetch.Failed(
                "Paket içeriği yayın bilgisiyle çelişiyor " +
                    "(${pkg.family} ${pkg.versionText})."
            )
        }
        return FirmwareFetch.Ok(rel, pkg)
    }

    private fun cacheBust(u: String): String {
        val sep = if (u.contains('?')) "&" else "?"
        // Returns the URL with a random t in [1, Long.MAX_VALUE), e.g. "…/latest.json?t=42", or
        // "&t=42" if a query string already exists.
        return "${u}${sep}t=${kotlin.random.Random.nextLong(1, Long.MAX_VALUE)}"
    }

    companion object {
        fun product(http: HttpGetter) = FirmwareDownloader(
            http,
            latestUrl = "https://updates.example/fw/firmware/latest.json",
            channel = FirmwareRelease.CHANNEL_PRODUCT,
        )

        fun test(http: HttpGetter) = FirmwareDownloader(
            http,
            latestUrl = "https://updates.example/fw/firmware-test/latest.json",
            channel = FirmwareRelease.CHANNEL_TEST,
        )
    }
}
