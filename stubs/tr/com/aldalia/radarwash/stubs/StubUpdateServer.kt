// Stand-in (test class path only): the update server updates.example, served from stubs/update-server/.
package tr.com.aldalia.radarwash.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * STAND-IN for the update server `updates.example`, which can't be reached here; not the real one.
 *
 * An HTTPS server on 127.0.0.1:443 (the URLs carry no port) that serves the files of a folder by
 * their path and answers 404 for what the folder lacks, so the app's update check and firmware
 * download get their results from those files and the app's own code. The app keeps its URLs; the
 * JVM is pointed here by settings (the pom's surefire argLine):
 *  - `-Djdk.net.hosts.file=stubs/hosts` maps updates.example (and localhost) to 127.0.0.1;
 *  - `-Djavax.net.ssl.trustStore=…/stub-tls/truststore.p12` trusts this server's self-signed
 *    certificate, which the build makes with the JDK's keytool (`-Dstub.tls.keystore`, password
 *    [PASS]: a throwaway test key, nobody's secret);
 *  - `-Dstub.update.dir` is the folder served by default (stubs/update-server/, made by its
 *    MakeUpdateData.java).
 *
 * Its state is kept in system properties, so that every class loader's copy of this object (each
 * Robolectric sandbox has its own) sees the one server of the JVM.
 */
object StubUpdateServer {
    const val PASS = "stub-update"
    private const val SERVER = "stub.update.server"
    private const val SERVING = "stub.update.serving"

    /** The folder served unless [serve] chose another. */
    val DEFAULT_DIR: File get() = File(System.getProperty("stub.update.dir") ?: "stubs/update-server")

    /** Starts the server if it isn't running yet in this JVM. */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperties()[SERVER] != null) return
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.tls.keystore") ?: error("stub.tls.keystore is not set"))
            .inputStream().use { ks.load(it, PASS.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASS.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443))
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.start()
        System.getProperties()[SERVER] = server
    }

    /** Another JVM on this machine (a parallel test run) may hold the port for a while: wait for it. */
    private fun bind(at: InetSocketAddress): HttpsServer {
        val until = System.currentTimeMillis() + 180_000
        while (true) {
            try {
                return HttpsServer.create(at, 16)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(500)
            }
        }
    }

    /** Stops the server (if running) and goes back to serving [DEFAULT_DIR]. */
    fun stop(): Unit = synchronized(System.getProperties()) {
        (System.getProperties().remove(SERVER) as HttpsServer?)?.stop(0)
        System.clearProperty(SERVING)
    }

    /** Serves [dir] from now on (another folder for a test; no argument: the default one). */
    fun serve(dir: File = DEFAULT_DIR) {
        System.setProperty(SERVING, dir.absolutePath)
    }

    private fun answer(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return ex.sendResponseHeaders(405, -1)
        val root = File(System.getProperty(SERVING) ?: DEFAULT_DIR.absolutePath).canonicalFile
        // The path only, without the query (latest.json?t=…); nothing outside the folder.
        val file = File(root, ex.requestURI.path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
            return ex.sendResponseHeaders(404, -1)
        }
        val body = file.readBytes()
        ex.responseHeaders.add("Content-Type",
            if (file.name.endsWith(".json")) "application/json" else "application/octet-stream")
        ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }
}
