/*
 * Downloads a URL with a blocking HttpURLConnection on the IO dispatcher and returns the whole
 * body as bytes. A non-2xx status raises HttpStatusException, and a body over the byte limit
 * raises HttpTooLargeException instead of being cut short. The connection is disconnected on every
 * path.
 */
package tr.com.aldalia.radarwash.net

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tr.com.aldalia.radarwash.protocol.ota.HttpGetter
import tr.com.aldalia.radarwash.protocol.ota.HttpStatusException
import tr.com.aldalia.radarwash.protocol.ota.HttpTooLargeException

/**
 * [HttpGetter]'ın `HttpURLConnection` (java.net) tabanlı uygulaması.
 * İstek IO dispatcher'ında çalışır; yanıt [get]'in `maxBytes` sınırını
 * aşarsa [HttpTooLargeException] fırlatılır.
 */
class HttpUrlGetter : HttpGetter {
    override suspend fun get(url: String, maxBytes: Long): ByteArray = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json, application/octet-stream")
        }
        try {
            // Reading responseCode sends the request and blocks until the headers arrive, so
            // connect or read timeouts surface here.
            val status = conn.responseCode
            if (status !in 200..299) throw HttpStatusException(status)
            // ByteArrayOutputStream sizes are Int, so the limit is capped; for example, a maxBytes
            // of 5_000_000_000 becomes 2_147_483_647.
            val limit = minOf(maxBytes, Int.MAX_VALUE.toLong()).toInt()
            val out = ByteArrayOutputStream()
            conn.inputStream.use { stream ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                // The running total is checked before each write, so with a limit of 100, 90 bytes
                // held and a 20-byte read, it throws before writing any of the 20.
                while (true) {
                    val n = stream.read(buf)
                    if (n <= 0) break
                    // Sınır aşılınca hata veriyoruz — yanıtı ASLA kısaltıp sessizce geçirme.
                    if (out.size() + n > limit) throw HttpTooLargeException(maxBytes)
                    out.write(buf, 0, n)
                }
            }
            out.toByteArray()
        } finally {
            conn.disconnect()
        }
    }
}
