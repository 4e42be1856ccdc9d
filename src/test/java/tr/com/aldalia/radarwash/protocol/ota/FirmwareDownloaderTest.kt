/*
 * Tests FirmwareDownloader, FirmwareRelease, FirmwareVersion and AppRelease with no network. An
 * in-memory HttpGetter answers latest.json requests from a lambda and answers every other URL with
 * a fixed package, so each case only changes what latest.json holds or throws. The latest helper
 * builds a release JSON for the test package whose hash, size and channel can be varied one at a
 * time. Each failure case checks the Kind or reason that fetch reports.
 */
package tr.com.aldalia.radarwash.protocol.ota

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class FirmwareDownloaderTest {
    private val pkgFile = Llc1.file()
    private val pkgUrl = "https://updates.example/fw/firmware-test/fw-0.31.llc1"

    /**
     * The hash is written in uppercase, and the parsed release must still equal OtaHash.hex of the
     * package.
     */
    private fun latest(channel: String = "test", sha: String = OtaHash.hex(OtaHash.sha256(pkgFile)), size: Int = pkgFile.size) =
        """{ "family": "ULTRANS:OTA", "version": "0.31", "url": "$pkgUrl",
            "sha256": "${sha.uppercase()}", "size": $size, "channel": "$channel", "minAppVersionCode": 3 }"""

    /** Serves latest.json (any cache-bust query) and the package. */
    private class Http(val latest: () -> ByteArray, val pkg: ByteArray) : HttpGetter {
        /**
         * Strips any query string before matching, so cache-busting parameters still reach
         * latest.json. The lambda runs on each request and can throw to act as a failing server.
         */
        override suspend fun get(url: String, maxBytes: Long): ByteArray =
            if (url.substringBefore('?').endsWith("latest.json")) latest() else pkg
    }

    @Test fun latestJsonIsFetchedCheckedAndThePackageParsed() = runBlocking {
        val d = FirmwareDownloader.test(Http({ latest().encodeToByteArray() }, pkgFile))
        val rel = d.latest()!!
        assertEquals(FirmwareRelease("ULTRANS:OTA", "0.31", 0x1F00, pkgUrl, OtaHash.hex(OtaHash.sha256(pkgFile)),
            pkgFile.size.toLong(), 3, "test"), rel)
        // Versions pack major, minor and patch into bytes: 0x1E00 is 0.30, older than the released
        // 0x1F00 (0.31), so the fetch succeeds, while a card already at 0x1F00 gets UP_TO_DATE.
        val ok = d.fetch(appVersionCode = 14, cardVersion = 0x1E00) as FirmwareFetch.Ok
        assertEquals(0x1F00L, ok.pkg.version)
        assertEquals(FirmwareFetch.Kind.UP_TO_DATE, (d.fetch(14, cardVersion = 0x1F00) as FirmwareFetch.Failed).kind)
    }

    @Test fun unpublishedUnreachableAndMismatchedReleases() = runBlocking {
        // Runs a fetch on the test or the product downloader and returns its failure; a successful
        // fetch fails the cast.
        fun kindOf(http: HttpGetter, product: Boolean = false) = runBlocking {
            val d = if (product) FirmwareDownloader.product(http) else FirmwareDownloader.test(http)
            (d.fetch(14) as FirmwareFetch.Failed)
        }
        fun status(code: Int) = Http({ throw HttpStatusException(code) }, pkgFile)
        // Status 404 and 410 count as not published, 500 counts as invalid, and an IOException
        // counts as a network failure.
        assertEquals(FirmwareFetch.Kind.NOT_PUBLISHED, kindOf(status(404)).kind)
        assertEquals(FirmwareFetch.Kind.NOT_PUBLISHED, kindOf(status(410)).kind)
        assertEquals(FirmwareFetch.Kind.INVALID, kindOf(status(500)).kind)
        assertEquals(FirmwareFetch.Kind.NETWORK, kindOf(Http({ throw IOException("down") }, pkgFile)).kind)
        // An HTML page in place of JSON is also treated as not published.
        assertEquals(FirmwareFetch.Kind.NOT_PUBLISHED,
            kindOf(Http({ "  <!DOCTYPE html><html></html>".encodeToByteArray() }, pkgFile)).kind)
        assertEquals(FirmwareFetch.Kind.INVALID, kindOf(Http({ latest(sha = "abc").encodeToByteArray() }, pkgFile)).kind)
        val other = { s: String -> Http({ s.encodeToByteArray() }, pkgFile) }
        assertTrue(kindOf(other(latest(channel = "product"))).reason.contains("Yayın kanalı 'product'"))
        // A declared size one byte larger than the package is reported as a partial download.
        assertTrue(kindOf(other(latest(size = pkgFile.size + 1))).reason.contains("yarım indirme"))
        assertTrue(kindOf(other(latest(sha = "0".repeat(64)))).reason.contains("sha256 tutmuyor"))
        // Zeroing the first byte and hashing the result again passes the hash check, so only the
        // .llc1 parse fails.
        val broken = pkgFile.copyOf().also { it[0] = 0 }
        val brokenLatest = latest(sha = OtaHash.hex(OtaHash.sha256(broken)))
        assertTrue(kindOf(Http({ brokenLatest.encodeToByteArray() }, broken)).reason.startsWith("Paket geçersiz: .llc1"))
        // The product channel takes no unsigned package, even when everything else holds.
        val product = Http({ latest(channel = "product").replace("firmware-test", "firmware").encodeToByteArray() }, pkgFile)
        assertTrue(kindOf(product, product = true).reason.contains("İMZASIZ"))
        // latest.json outside the expected root or beyond the size cap is refused.
        assertNull(FirmwareRelease.parse(latest().replace("https://updates.example/fw/", "https://evil.example/"), "https://updates.example/fw/"))
        assertNull(FirmwareRelease.parse(latest(size = 300_000), "https://updates.example/fw/"))
    }

    @Test fun versionsAndTheAppReleaseManifest() {
        // Each part takes one byte: 1.4.2 is 0x010402 and a missing patch counts as 0, while a
        // part of 256 or a fourth part gives null.
        assertEquals(0x010402L, FirmwareVersion.parse(" 1.4.2 "))
        assertEquals(0x0103_00L, FirmwareVersion.parse("1.3"))
        assertNull(FirmwareVersion.parse("1.256"))
        assertNull(FirmwareVersion.parse("1.2.3.4"))
        // parseLeading reads the version at the start and ignores a suffix, but it does not skip a
        // leading letter.
        assertEquals(0x001F00L, FirmwareVersion.parseLeading("0.31-demo"))
        assertNull(FirmwareVersion.parseLeading("v0.31"))
        assertEquals("1.4.2", FirmwareVersion.format(0x010402))
        assertEquals("0.31", FirmwareVersion.format(0x001F00))

        val json = """{"package":"${AppRelease.PACKAGE}","versionCode":15,"versionName":"0.2.11",
            "apk":"https://updates.example/ota/rw-15.apk","sha256":"${"AB".repeat(32)}","size":1234,
            "minSupportedVersionCode":12}"""
        val app = AppRelease.parse(json)!!
        assertEquals(AppRelease(AppRelease.PACKAGE, 15, "0.2.11", "https://updates.example/ota/rw-15.apk",
            "ab".repeat(32), 1234, 12), app)
        // The release is newer than code 14 because 15 > 14. An update is required only below
        // minSupportedVersionCode 12, so for 11 but not for 12.
        assertTrue(app.newerThan(14) && app.requiredFor(11) && !app.requiredFor(12))
        // Plain http, a different package name or a zero size each make parse return null.
        assertNull(AppRelease.parse(json.replace("https://updates.example/ota/", "http://updates.example/ota/")))
        assertNull(AppRelease.parse(json.replace(AppRelease.PACKAGE, "com.other")))
        assertNull(AppRelease.parse(json.replace("\"size\":1234", "\"size\":0")))
    }
}
