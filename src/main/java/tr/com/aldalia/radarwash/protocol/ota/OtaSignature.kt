package tr.com.aldalia.radarwash.protocol.ota

/**
 * OTA imza nakli — imza alanı gövdenin ardından, 64 B hizasından sonra gelir.
 *
 * Düzen (tek transfer): [gövde] [0xFF dolgu → 64 B hizası] [MAGIC 'USIG']
 * [kind u32] [key_id 4 B] [seq u32] [imza 64 B] [0xFF/0x00 dolgu → 64 B hizası].
 *
 * İmzanın kendisi burada üretilmez: bu nesne hazır bir imzayı görüntüye
 * yerleştirir ve görüntüden geri okur.
 */
object OtaSignature {

    /**
     * TRAILER_BYTES must equal HEADER_BYTES + SIG_BYTES (16 + 64); build and parseAt rely on the
     * signature ending exactly at offset + 80.
     */
    const val TRAILER_BYTES = 80   // MAGIC(4)+kind(4)+keyid(4)+seq(4)+sig(64)
    const val HEADER_BYTES  = 16   // MAGIC+kind+keyid+seq
    const val SIG_BYTES     = 64
    const val KEY_ID_BYTES  = 4
    const val KIND_UNSIGNED = 0
    const val KIND_ED25519  = 1

    private const val PAD_BYTE: Byte = 0xFF.toByte()

    /** "USIG" — imza alanı başlangıcı. */
    val MAGIC = byteArrayOf(0x55, 0x53, 0x49, 0x47)

    /** Bu gövde uzunluğundan sonra imza alanı hangi offsetten başlar (64 B hizası). */
    fun offsetFor(bodyLen: Int): Int {
        require(bodyLen >= 0) { "gövde uzunluğu negatif olamaz: $bodyLen" }
        val s = 64
        // Rounds up to a multiple of 64: a body of 100 bytes gives 128, 128 gives 128, and 0 gives
        // 0.
        return ((bodyLen + s - 1) / s) * s
    }

    /** Trailer'dan sonra ne kadar dolgu gerekir ki bütün görüntü 64 B hizasında bitsin. */
    fun paddingAfter(offset: Int): Int {
        val endUnpadded = offset + TRAILER_BYTES
        // The outer % 64 makes an already aligned end need 0 bytes, not 64. For offset 128: 128 +
        // 80 = 208, 208 % 64 = 16, so the padding is 48 and the image ends at 256.
        return ((64 - (endUnpadded % 64)) % 64)
    }

    /** [image] içinde imza alanı var mı, varsa çıkarır. */
    fun find(image: ByteArray, bodyLen: Int): Trailer? {
        val off = offsetFor(bodyLen)
        // This guarantees that tailPad below is never negative.
        if (off + TRAILER_BYTES > image.size) return null
        if (!magicAt(image, off)) return null
        // Trailer'dan sonra en çok 63 bayt dolgu olabilir; fazlası imza alanı değildir.
        val tailPad = image.size - (off + TRAILER_BYTES)
        if (tailPad > 63) return null
        // Dolgu baytları 0xFF ya da 0x00 olmalı.
        if (!paddingOk(image, off + TRAILER_BYTES, image.size)) return null
        return parseAt(image, off, tailPad)
    }

    /** Trailer bulunduğunda yine de bilinmesi gereken sorunlar. */
    fun issues(image: ByteArray, bodyLen: Int): List<String> {
        val t = find(image, bodyLen) ?: return emptyList()
        val out = mutableListOf<String>()
        if (!t.kindSupported)
            out += "imza türü ${t.kind} tanınmıyor — BL bu imzayı doğrulayamaz"
        // An all-zero signature still parses; it is only reported here.
        if (t.signature.all { it.toInt() == 0 })
            out += "imza bloğu boş (64 bayt sıfır)"
        if (t.seq == 0L)
            out += "imza sıra numarası 0 — geri sarma koruması çalışmaz"
        val wantPad = paddingAfter(t.offset)
        // Either the exact aligned padding or no padding at all passes without an issue.
        if (t.padding != wantPad && t.padding != 0)
            // 0 da kabul: görüntü dolgusuz bırakılmış olabilir.
            out += "trailer sonrası dolgu ${t.padding} B (beklenen $wantPad B)"
        return out
    }

    /** [at] konumunda MAGIC var mı. */
    private fun magicAt(b: ByteArray, at: Int): Boolean {
        if (at + MAGIC.size > b.size) return false
        for (i in MAGIC.indices) if (b[at + i] != MAGIC[i]) return false
        return true
    }

    /** [from]..[to) arasındaki dolgu baytlarının hepsi 0xFF ya da 0x00 mı. */
    private fun paddingOk(b: ByteArray, from: Int, to: Int): Boolean {
        for (i in from until to) {
            if (b[i] != PAD_BYTE && b[i].toInt() != 0) return false
        }
        return true
    }

    private fun parseAt(image: ByteArray, start: Int, pad: Int): Trailer? {
        // kind Int'e sığmıyorsa trailer geçersiz sayılır
        val kind = OtaFrame.readU32(image, start + 4)
        // Values above Int.MAX_VALUE are rejected, so toInt below cannot wrap to a negative kind.
        if (kind > Int.MAX_VALUE) return null
        val keyId = image.copyOfRange(start + 8, start + 12)
        val seq = OtaFrame.readU32(image, start + 12)
        val sig = image.copyOfRange(start + HEADER_BYTES, start + HEADER_BYTES + SIG_BYTES)
        return Trailer(kind.toInt(), keyId, seq, sig, start, pad)
    }

    /**
     * Gövdeye imza bağla.
     * [keyId] = key_id[:4]; [seq] = geri sarma sayacı.
     */
    fun build(
        body: ByteArray, keyId: ByteArray, seq: Long,
        signature: ByteArray, kind: Int = KIND_ED25519, padToBlock: Boolean = true,
    ): ByteArray {
        require(keyId.size == KEY_ID_BYTES) { "key_id $KEY_ID_BYTES bayt olmalı: ${keyId.size}" }
        require(signature.size == SIG_BYTES) { "imza $SIG_BYTES bayt olmalı: ${signature.size}" }
        val off = offsetFor(body.size)
        val pad = if (padToBlock) paddingAfter(off) else 0
        // Field offsets off+0/4/8/12/16 must match the order that parseAt reads.
        return ByteArray(off + TRAILER_BYTES + pad).also {
            // Boş kalan alanlar (hizalama ve son dolgu) 0xFF olur.
            for (i in it.indices) it[i] = PAD_BYTE
            // The body is copied after the fill, so only the alignment gap and the tail padding
            // keep 0xFF.
            body.copyInto(it)
            MAGIC.copyInto(it, off)
            OtaFrame.u32(kind).copyInto(it, off + 4)
            keyId.copyInto(it, off + 8)
            OtaFrame.u32(seq).copyInto(it, off + 12)
            signature.copyInto(it, off + HEADER_BYTES)
        }
    }

    data class Trailer(
        val kind: Int,
        val keyId: ByteArray,
        val seq: Long,
        val signature: ByteArray,
        /** MAGIC'in başladığı yer (64 B hizalı). */
        val offset: Int,
        /** Trailer'ın ardındaki dolgu bayt sayısı. */
        val padding: Int,
    ) {
        val keyIdHex: String get() = OtaHash.hex(keyId)
        val kindSupported: Boolean get() = kind in SUPPORTED_KINDS
        fun signedBody(image: ByteArray): ByteArray = image.copyOfRange(0, offset)
        /** İmzalanan bağlam: gövde + MAGIC+kind+key_id+seq (imza değeri hariç). */
        fun signedBytes(image: ByteArray): ByteArray {
            // Covers the body plus the 16 header bytes; the signature at offset+16..offset+80 is
            // excluded from what is signed.
            val out = ByteArray(offset + HEADER_BYTES)
            image.copyInto(out, 0, 0, offset)
            image.copyInto(out, offset, offset, offset + HEADER_BYTES)
            return out
        }

        override fun equals(other: Any?): Boolean =
            other is Trailer && kind == other.kind && keyId.contentEquals(other.keyId) &&
                seq == other.seq && signature.contentEquals(other.signature) &&
                offset == other.offset && padding == other.padding

        /**
         * Omits offset and padding; that is still consistent with equals, which compares every
         * field hashed here.
         */
        override fun hashCode(): Int {
            var r = kind
            r = r * 31 + keyId.contentHashCode()
            r = r * 31 + seq.hashCode()
            r = r * 31 + signature.contentHashCode()
            return r
        }
    }

    /** BL'in doğrulayabildiği imza türleri. */
    val SUPPORTED_KINDS = setOf(KIND_ED25519)
}
