package tr.com.aldalia.radarwash.protocol.ota

import tr.com.aldalia.radarwash.protocol.Crc16Modbus

/**
 * `.llc1` paketini ayrıştırıp doğrulayan ve **yüklemeye karar veren** parça.
 *
 * Doğrulamalar sırayla yapılır; ilk hatada durulur.
 */
class FirmwarePackage private constructor(
    val fmt: Int,
    val version: Long,
    val versionText: String,
    val family: String,
    val familyId: Int,
    val image: ByteArray,
    val crc32: Long,
    val sha256: ByteArray,
    val sigKind: Int,
    val signature: ByteArray,
    val minAppVersionCode: Int,
    val manifestJson: String,
    /** Tüm dosyanın sha256 hex'i. */
    val fileSha256: String,
    /** İmaj sonundaki imza bloğu; yoksa null. */
    val signatureTrailer: OtaSignature.Trailer? = null,
) {
    val length get() = image.size

    /** Başlıkta imza türü yok ve imaj sonunda imza bloğu da yok. */
    val unsigned: Boolean get() = sigKind == OtaSignature.KIND_UNSIGNED && signatureTrailer == null

    /** İmza türü — imza bloğu varsa onunki, yoksa başlıktaki. */
    val signatureKind: Int get() = signatureTrailer?.kind ?: sigKind

    /** İmza bloğundaki sıra numarası; blok yoksa null. */
    val signatureSeq: Long? get() = signatureTrailer?.seq

    /**
     * İmzasız paketi yüklemeye karar ver. `requireSignature` açıkken imzasız
     * paket yalnız tezgâh kartına (`benchCard`) yüklenebilir; aksi halde
     * [FirmwarePackageException] fırlatılır.
     */
    fun assertUploadable(requireSignature: Boolean, benchCard: Boolean = false) {
        // Without requireSignature nothing is checked. With it, signed packages pass, and unsigned
        // ones pass only for a bench card.
        if (requireSignature) {
            if (!unsigned) return
            if (!benchCard) throw FirmwarePackageException(
                "paket imzasız — imza zorunlu kipte yalnız imzalı paket yüklenebilir (test için tezgâh kartı gerekir)")
        }
    }

    /** Bu uygulama sürümü paketi destekliyor mu (`minAppVersionCode` kapısı). */
    fun supportedBy(appVersionCode: Int): Boolean = appVersionCode >= minAppVersionCode

    /**
     * This is integer division, so a 1024-byte image gives 16 blocks. parse rejects sizes that are
     * not a multiple of 64.
     */
    val blocks: Int get() = image.size / 64

    /**
     * Valid indices are 0 until blocks. A larger index makes copyOfRange throw.
     */
    fun block(i: Int): ByteArray = image.copyOfRange(i * 64, i * 64 + 64)

    companion object {
        const val FMT = 1
        const val PRODUCT_FAMILY = "ULTRANS:OTA"
        val MAGIC = byteArrayOf(0x4C, 0x4C, 0x43, 0x31, 0x50, 0x4B, 0x47, 0x1A) // "LLC1PKG"+\x1A

        /** SRAM penceresinin başı (yığın işaretçisinin alt sınırı). */
        const val SRAM_BASE = 0x2000_0000L

        /** Varsayılan uygulama taban adresi. */
        const val APP_BASE = 0x0000_4000L
        const val APP_BASE_BL24 = 0x0000_6000L
        /** Kartın uygulama alanının üst sınırı (bayt). */
        const val APP_SIZE = 0x0001_B800
        /** Komut/durum mailbox'u; yığın işaretçisi en fazla bu adrese kadar olabilir. */
        const val MAILBOX_ADDR = 0x2000_7FF0L

        const val HDR_LEN = 128           // başlık boyu
        const val TRAILER = 32            // dosya sonundaki sha256
        const val IMG_MIN = 256

        /** Ad biçimi `ULTRANS-99nn` olan kart tezgâh kartıdır. */
        fun isBenchCard(bleName: String?): Boolean {
            // Ad, karşılaştırmadan önce çevresindeki boşluklardan arındırılır.
            val n = bleName?.trim() ?: return false
            return BENCH_NAME.matches(n)
        }
        private val BENCH_NAME = Regex("""^ULTRANS-99\d\d$""")

        private fun bad(msg: String): Nothing = throw FirmwarePackageException(msg)

        /**
         * [file]'ı ayrıştırıp bütünlüğünü, imaj kapısını ve üst-veri
         * tutarlılığını doğrular. Hata noktasında fırlatır.
         *
         * [appBase] kartın uygulama taban adresidir (varsayılan [APP_BASE]).
         */
        fun parse(file: ByteArray, appBase: Long = APP_BASE): FirmwarePackage {
            // The minimum is 160 bytes: a 128-byte header plus the 32-byte sha256.
            if (file.size < HDR_LEN + TRAILER)
                bad("dosya çok kısa (${file.size} B) — .llc1 paketi değil")
            if (!file.copyOfRange(0, 8).contentEquals(MAGIC))
                bad(".llc1 paketi değil (imza baytları tutmuyor)")

            // sarmalayıcı bütünlüğü ÖNCE: herhangi tek bitlik bozulma yakalansın
            val body = file.size - TRAILER
            // The sha256 covers every byte except the last 32, which hold the expected hash. It
            // runs before any field is read, so a corrupted download gets this message rather than
            // a misleading field error.
            if (!OtaHash.sha256(file.copyOfRange(0, body))
                    .contentEquals(file.copyOfRange(body, file.size)))
                bad("paket bozuk (dosya sha256 tutmuyor) — yeniden indirin")

            val fmt = OtaFrame.readU16(file, 8)
            if (fmt != FMT)
                bad("paket biçimi $fmt desteklenmiyor (bu uygulama $FMT okur) — uygulamayı güncelleyin")
            if (OtaFrame.readU16(file, 10) != HDR_LEN) bad("başlık boyu beklenmedik")
            // The CRC covers header bytes 0..119 and is compared with the u32 stored at offset
            // 120.
            if (OtaHash.crc32(file, 0, HDR_LEN - 8) != OtaFrame.readU32(file, HDR_LEN - 8))
                bad("başlık CRC'si tutmuyor")

            val manLen = OtaFrame.readU32(file, 12).toInt()
            val imgLen = OtaFrame.readU32(file, 16).toInt()
            val ver = OtaFrame.readU32(file, 20)
            val crc = OtaFrame.readU32(file, 24)
            val famId = OtaFrame.readU16(file, 28)
            val blk = OtaFrame.readU16(file, 30)
            val sha = file.copyOfRange(32, 64)
            val sigKind = OtaFrame.readU16(file, 64)
            val sigLen = OtaFrame.readU16(file, 66)
            val verStr = ascii(file, 68, 16)
            val family = ascii(file, 84, 32)
            val minApp = OtaFrame.readU32(file, 116).toInt()

            // The sum is widened to Long so a large manifest or image length cannot overflow Int
            // and slip past the check. A u32 field of 2^31 or more becomes negative after toInt,
            // which the sign checks reject.
            if (manLen < 0 || imgLen <= 0 || manLen + HDR_LEN.toLong() + imgLen > body)
                bad("bölüm uzunlukları dosyayla uyuşmuyor")
            if (blk != 64) bad("blok boyu $blk (kart 64 bekler)")
            if (sigKind != OtaSignature.KIND_UNSIGNED && sigLen == 0)
                bad("imza türü $sigKind ama imza yok")

            val manifest = file.copyOfRange(HDR_LEN, HDR_LEN + manLen).decodeToString()
            val imgAt = HDR_LEN + manLen
            // The signature occupies the last sigLen bytes before the 32-byte file hash, so it is
            // measured back from body.
            val sigAt = body - sigLen
            if (sigAt < imgAt)
                bad("bölüm uzunlukları dosyayla uyuşmuyor")
            // İmaj bölgesinin sonunda imza bloğu (USIG) olabilir; blok yoksa
            // bölge tam olarak bildirilen imaj boyunda olmalıdır.
            val imgRegion = file.copyOfRange(imgAt, sigAt)
            val trailer = OtaSignature.find(imgRegion, imgLen)
            if (trailer == null && imgRegion.size != imgLen) bad(
                "imaj $imgLen B bildiriyor ama ${imgRegion.size} B var; imza ofsetinde USIG yok")
            // With a signature block, the image ends at the block offset plus 80 plus its padding.
            // The region after the image must end exactly there.
            val imgLenFull = if (trailer == null) imgLen else trailer.offset + OtaSignature.TRAILER_BYTES + trailer.padding
            if (imgLenFull != imgRegion.size) bad(
                "imza bloğundan sonra beklenmeyen baytlar var (${imgRegion.size - imgLenFull} B)")
            val img = imgRegion.copyOfRange(0, imgLenFull)
            val sig = file.copyOfRange(sigAt, body)

            if (OtaHash.crc32(img) != crc) bad("imaj CRC32 başlıkla uyuşmuyor")
            if (!OtaHash.sha256(img).contentEquals(sha)) bad("imaj sha256 başlıkla uyuşmuyor")

            // sürüm metni ↔ sürüm kodu tutarlılığı
            val parsedVer = FirmwareVersion.parse(verStr)
            if (parsedVer == null || parsedVer != ver)
                bad("sürüm metni '$verStr' sürüm koduyla uyuşmuyor")

            // An empty family string is rejected even if its CRC16 happened to match famId.
            if (family.isEmpty() || FirmwarePackage.familyIdOf(family) != famId)
                bad("aile kimliği aile dizesiyle uyuşmuyor")

            // Önce imaj kapısı, sonra imza bloğu denetimi.
            imageIssues(img, appBase).firstOrNull()?.let { bad(it) }
            OtaSignature.issues(img, imgLen).firstOrNull()?.let { bad(it) }
            // Başlık bir imza türü bildiriyorsa imaj sonunda imza bloğu olmalı.
            if (sigKind != OtaSignature.KIND_UNSIGNED && trailer == null) bad(
                "başlıkta imza türü $sigKind yazıyor ama imaj sonunda imza bloğu yok")

            // paket aileyi iddia ediyor → imaj o aileyi GÖMMÜŞ olmalı
            // (aksi halde yanlış ürünün imajı karta gidebilirdi)
            // Aile dizesi ham UTF-8 baytları olarak aranır.
            val familyMarker = "$family ".encodeToByteArray()
            val at = indexOf(img, familyMarker)
            if (at < 0)
                bad("imajda aile dizesi '$family' yok — yanlış ürünün imajı karta gönderilmez")
            // At most 16 bytes after "family " are decoded. The leading digits-and-dots run must
            // equal verStr. For example, "ULTRANS:OTA 1.4.2\0…" yields "1.4.2". If no digits
            // follow, bodyVer is null and the package is rejected.
            val tail = img.copyOfRange(at + familyMarker.size, minOf(img.size, at + familyMarker.size + 16))
                .decodeToString()
            val bodyVer = Regex("^\\d+(?:\\.\\d+)*").find(tail)?.value
            if (bodyVer != verStr)
                bad("imajdaki sürüm '$bodyVer' paketteki '$verStr' ile çelişiyor")

            return FirmwarePackage(fmt, ver, verStr, family, famId, img, crc, sha, sigKind, sig, minApp, manifest,
                OtaHash.hex(OtaHash.sha256(file)), trailer)
        }

        /** Doğrulama yapmadan, verilen imajdan paket kurar (modül içi kullanım). */
        internal fun unchecked(
            version: Long,
            image: ByteArray,
            family: String = PRODUCT_FAMILY,
            signatureTrailer: OtaSignature.Trailer? = null,
        ): FirmwarePackage =
            FirmwarePackage(FMT, version, FirmwareVersion.format(version), family, familyIdOf(family), image,
                OtaHash.crc32(image), OtaHash.sha256(image), OtaSignature.KIND_UNSIGNED, ByteArray(0), 0, "{}", "", signatureTrailer)

        /** Hafif imaj kapısı mesajları. Boş liste = imajda yapısal sorun yok. */
        fun imageIssues(img: ByteArray, appBase: Long = APP_BASE): List<String> = buildList {
            if (img.size < IMG_MIN) add("imaj alt sınırdan küçük (${img.size} B)")
            if (img.size > APP_SIZE) add(
                "imaj kartın uygulama alanını aşıyor (${img.size} > $APP_SIZE B)")
            if (img.size % 64 != 0)
                add("imaj uzunluğu 64'ün katı değil (${img.size}) — dolgu uygulanmamış")
            // Shorter images have no vector table to read. The size messages above are still
            // reported.
            if (img.size >= 8) {
                val sp = OtaFrame.readU32(img, 0)
                val pc = OtaFrame.readU32(img, 4)
                // Yığın işaretçisi SRAM başı ile mailbox adresi arasında olmalı.
                if (sp !in SRAM_BASE..MAILBOX_ADDR)
                    add("yığın işaretçisi (0x%x) SRAM penceresinde değil".format(sp))
                else if (sp % 8 != 0L)
                    add("yığın işaretçisi 8 bayt hizalı değil")
                // A Cortex-M reset vector must have its low bit set for Thumb state.
                if (pc and 1 == 0L) add("ResetISR Thumb biti yok")
                val entry = pc and 1L.inv()
                // With appBase 0x4000 and a 0x1000-byte image, the entry point must fall in
                // 0x4000..0x4FFF.
                if (entry !in appBase until appBase + img.size)
                    add("ResetISR uygulama penceresinde değil — bu kart için linklenmemiş imaj")
            }
        }

        /** `.llc1` paketlerinde aile kimliği biçimi (CRC16-MODBUS). */
        fun familyIdOf(family: String): Int = Crc16Modbus.compute(family.encodeToByteArray())

        private fun ascii(b: ByteArray, off: Int, n: Int): String {
            var end = off
            // Stops at the first NUL. A field that fills all n bytes needs no terminator.
            while (end < off + n && b[end] != 0.toByte()) end++
            return b.copyOfRange(off, end).decodeToString()
        }

        /** Bitişik ilk eşleşme (yoksa -1) — doğrusal tarama. */
        private fun indexOf(hay: ByteArray, needle: ByteArray): Int {
            // When the needle is longer than hay, the range is empty and -1 is returned.
            outer@ for (i in 0..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }
    }
}
