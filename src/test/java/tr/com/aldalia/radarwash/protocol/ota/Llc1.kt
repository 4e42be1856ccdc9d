/*
 * Builds `.llc1` test files byte by byte. image() makes a Cortex-M image with a version marker,
 * and file() wraps any image in a header, a manifest and a trailing hash. Each parameter lets a
 * test break one field.
 */
package tr.com.aldalia.radarwash.protocol.ota

/** Builds `.llc1` files for tests, laid out as FirmwarePackage.parse reads them. */
internal object Llc1 {
    /** A 256-byte Cortex-M image with a valid vector table and the "family version" marker. */
    fun image(verText: String = "0.31", family: String = FirmwarePackage.PRODUCT_FAMILY, size: Int = 256): ByteArray =
        ByteArray(size).also {
            // Word 0 of the vector table; word 1 is the reset address, and its +0x41 keeps the low
            // (Thumb) bit set.
            OtaFrame.u32(0x2000_2000L).copyInto(it, 0)
            OtaFrame.u32(FirmwarePackage.APP_BASE + 0x41).copyInto(it, 4)
            "$family $verText\u0000".encodeToByteArray().copyInto(it, 16)
            // Bytes 0..63 keep the vector table and the marker at offset 16; the rest is a
            // non-constant filler.
            for (i in 64 until size) it[i] = (i * 7).toByte()
        }

    /**
     * ver defaults to the value parsed from verText, so passing both lets a test make them
     * disagree.
     */
    fun file(
        img: ByteArray = image(),
        imgLen: Int = img.size,
        verText: String = "0.31",
        ver: Long = FirmwareVersion.parse(verText)!!,
        family: String = FirmwarePackage.PRODUCT_FAMILY,
        minApp: Int = 3,
        sigKind: Int = 0,
        manifest: String = "{}",
    ): ByteArray {
        val man = manifest.encodeToByteArray()
        val h = ByteArray(FirmwarePackage.HDR_LEN)
        FirmwarePackage.MAGIC.copyInto(h)
        OtaFrame.u16(FirmwarePackage.FMT).copyInto(h, 8)
        OtaFrame.u16(FirmwarePackage.HDR_LEN).copyInto(h, 10)
        OtaFrame.u32(man.size).copyInto(h, 12)
        OtaFrame.u32(imgLen).copyInto(h, 16)
        OtaFrame.u32(ver).copyInto(h, 20)
        OtaFrame.u32(OtaHash.crc32(img)).copyInto(h, 24)
        OtaFrame.u16(FirmwarePackage.familyIdOf(family)).copyInto(h, 28)
        OtaFrame.u16(64).copyInto(h, 30)
        OtaHash.sha256(img).copyInto(h, 32)
        OtaFrame.u16(sigKind).copyInto(h, 64)
        verText.encodeToByteArray().copyInto(h, 68)
        family.encodeToByteArray().copyInto(h, 84)
        OtaFrame.u32(minApp).copyInto(h, 116)
        // This CRC is written last because it covers header bytes 0..119, so every field above
        // must already be in place.
        OtaFrame.u32(OtaHash.crc32(h, 0, 120)).copyInto(h, 120)
        val body = h + man + img
        // The file ends with a SHA-256 of the header, manifest and image together.
        return body + OtaHash.sha256(body)
    }

    /** Image with an Ed25519 trailer (body = the first 128 bytes of [image]). */
    fun signedImage(seq: Long = 5): ByteArray =
        OtaSignature.build(image().copyOfRange(0, 128), byteArrayOf(1, 2, 3, 4), seq, ByteArray(64) { (it + 1).toByte() })
}
