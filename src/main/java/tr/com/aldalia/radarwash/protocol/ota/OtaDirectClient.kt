/*
 * Runs firmware updates over a direct link. requestBootloader asks the device through UltraClient
 * to enter its bootloader, while upload wraps the link in a DIRECT-mode OtaWire and drives an
 * OtaEngine over it. The inner gate gives the engine a Silent bootloader entry and a version read
 * from the banner.
 */
package tr.com.aldalia.radarwash.protocol.ota

import kotlinx.coroutines.CoroutineScope
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

class OtaDirectClient(
    private val client: UltraClient,
    private val link: UltraLink,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val postTimeoutMs: Long = OtaEngine.POST_TIMEOUT_MS,
) {

    suspend fun requestBootloader(): Boolean = runCatching { client.enterBootloader() }.getOrNull().let { reply ->
        val joined = (reply as? UltraReply.Raw)?.fields?.joinToString(",")
        // Only a Raw reply whose fields are exactly APP, OTA, OK counts as success; a thrown
        // exception, a null or non-Raw reply, or any other fields yields false.
        joined == "APP,OTA,OK"
    }

    suspend fun upload(
        pkg: FirmwarePackage,
        shouldCancel: () -> Boolean = { false },
        onProgress: (OtaProgress) -> Unit = {},
    ): OtaOutcome {
        val wire = OtaWire(link, OtaMode.DIRECT, scope, nowMs = nowMs)
        try {
            wire.afterTtoop()
            return OtaEngine(wire, BlGate(), postTimeoutMs = postTimeoutMs, nowMs = nowMs).update(pkg, onProgress, shouldCancel)
        } finally {
            // This runs whether update returns or throws, so the wire is stopped on every exit.
            wire.stop()
        }
    }

    /** No bootloader entry request; the version is read best-effort from the ULTRANS banner. */
    private inner class BlGate : OtaGate {
        override suspend fun enterBootloader(): OtaEnter = OtaEnter.Silent

        /**
         * Takes the first Identity entry whose kind is FW in any letter case, so version 2.1
         * becomes "ULTRANS,FW,2.1"; a failed banner call or no match gives null.
         */
        override suspend fun firmwareVersion(): String? =
            runCatching { client.banner() }.getOrNull()
                ?.filterIsInstance<UltraReply.Identity>()
                ?.firstOrNull { it.kind.equals("FW", ignoreCase = true) }
                ?.let { "ULTRANS,FW,${it.version}" }
    }
}
