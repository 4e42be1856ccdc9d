/*
 * Parses `.llc1` files built by Llc1 and checks what FirmwarePackage accepts. One test reads the
 * fields of a good unsigned file, checks when an unsigned package may be uploaded, and then parses
 * a signed file with an Ed25519 trailer. The other test breaks one thing at a time and expects the
 * refusal message that belongs to that fault.
 */
package tr.com.aldalia.radarwash.protocol.ota

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class FirmwarePackageTest {

    @Test fun aChosenPackageIsParsedAndChecked() {
        val pkg = FirmwarePackage.parse(Llc1.file(minApp = 20))
        assertEquals("ULTRANS:OTA", pkg.family)
        assertEquals(0x1F00L, pkg.version)
        assertEquals("0.31", pkg.versionText)
        // The image is 256 bytes and Llc1 writes a block size of 64 into the header, so 256 / 64 =
        // 4 blocks.
        assertEquals(4, pkg.blocks)
        assertEquals(256, pkg.length)
        assertTrue(pkg.unsigned)
        // The file is built with minApp = 20, so an app at 14 is below the minimum.
        assertFalse(pkg.supportedBy(14))
        assertEquals(64, pkg.fileSha256.length)
        // Unsigned: refused where a signature is required, except on a bench card in a debug build.
        try { pkg.assertUploadable(true, OtaPolicy.benchException(false, "ULTRANS-9901")); fail() }
        catch (_: FirmwarePackageException) {}
        // In each try, fail() throws an AssertionError, which the catch does not take, so a
        // missing refusal fails the test; this other card id is refused too.
        try { pkg.assertUploadable(true, OtaPolicy.benchException(true, "ULTRANS-0042")); fail() }
        catch (_: FirmwarePackageException) {}
        // Spaces around the card id still match.
        pkg.assertUploadable(true, OtaPolicy.benchException(true, " ULTRANS-9901 "))

        val img = Llc1.signedImage()
        // With imgLen = 128 the header announces only the signed body, and the bytes after it form
        // the signature trailer.
        val signed = FirmwarePackage.parse(Llc1.file(img, imgLen = 128))
        assertFalse(signed.unsigned)
        assertEquals(OtaSignature.KIND_ED25519, signed.signatureKind)
        assertEquals(5L, signed.signatureSeq)
        assertEquals("01020304", signed.signatureTrailer!!.keyIdHex)
        signed.assertUploadable(true)
    }

    @Test fun brokenPackagesAreRefusedWithTheirOwnMessage() {
        val good = Llc1.file()
        val cases = listOf(
            good.copyOf(100) to "çok kısa",
            good.copyOf().also { it[0] = 0 } to "paketi değil",
            good.copyOf().also { it[200] = (it[200] + 1).toByte() } to "sha256 tutmuyor",
            Llc1.file(verText = "0.32", ver = 0x1F00) to "sürüm koduyla uyuşmuyor",
            Llc1.file(Llc1.image(verText = "0.30")) to "imajdaki sürüm '0.30'",
            Llc1.file(Llc1.image(family = "OTHER")) to "imajda aile dizesi",
            Llc1.file(Llc1.image().also { it[4] = 0 }) to "Thumb biti yok",
            Llc1.file(Llc1.image(size = 288)) to "64'ün katı değil",
            Llc1.file(Llc1.signedImage(seq = 0), imgLen = 128) to "sıra numarası 0",
            Llc1.file(sigKind = 1) to "imza türü 1 ama imza yok",
        )
        // fail(msg) names the case that parsed without error; otherwise the exception message must
        // contain the expected fragment.
        for ((file, msg) in cases) {
            try { FirmwarePackage.parse(file); fail(msg) }
            catch (e: FirmwarePackageException) { assertTrue("${e.message} ≠ $msg", e.message!!.contains(msg)) }
        }
    }
}
