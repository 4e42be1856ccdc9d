package tr.com.aldalia.radarwash.protocol.ota

import java.security.MessageDigest
import java.util.zip.CRC32

/** OTA paketlerinde kullanılan özetler: CRC32 (kart tarafı), SHA-256 (paket/yayın). */
object OtaHash {
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** [off]'tan başlayan [len] baytın CRC32'si (IEEE, kartın FIN yanıtıyla aynı). */
    fun crc32(data: ByteArray, off: Int = 0, len: Int = data.size - off): Long =
        CRC32().apply { update(data, off, len) }.value

    /** Küçük harfli onaltılık metin. */
    fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
