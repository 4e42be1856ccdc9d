package tr.com.aldalia.radarwash.protocol.ota

import kotlinx.coroutines.CoroutineScope
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

/**
 * İletilen (RELAY) OTA sarmalayıcısı.
 *
 * Oturumu [UltraClient.otaOpen] ile açar, güncellemeyi [OtaWire] üzerinden [OtaEngine] ile yürütür;
 * iş bitince (başarılı ya da değil) [UltraClient.otaClose] çağrılır.
 */
class OtaRelayClient(
    private val client: UltraClient,
    private val link: UltraLink,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val parser: OtaTextParser = OtaTextParser(),
) {
    // Every failure before the session opens is reported at the BEGIN stage.
    suspend fun update(
        node: Int,
        pkg: FirmwarePackage,
        shouldCancel: () -> Boolean = { false },
        onProgress: (OtaProgress) -> Unit = {},
    ): OtaOutcome {
        // Ön denetim: başka bir düğüm için oturum zaten açıksa açtırma.
        val st = runCatching { client.otaStatus() }.getOrNull()
        // A failed status query gives null and does not block. Only a session already open for a
        // different node stops the update here.
        if (st?.open == true && st.target != node) {
            return OtaOutcome.Failed(OtaStage.BEGIN, "başka düğüm (${st.target}) için OTA oturumu açık")
        }
        return when (val opened = client.otaOpen(node)) {
            is UltraReply.OtaOpened -> {
                // Kartın açtığı oturum istenen düğüme ait olmalı.
                if (opened.node != node) {
                    // Oturum açıldı; başka düğüm için olsa da kapatılır.
                    runCatching { client.otaClose() }
                    return OtaOutcome.Failed(
                        OtaStage.BEGIN, "kart oturumu düğüm ${opened.node} için açtı (istenen $node)")
                }
                val wire = OtaWire(link, OtaMode.RELAY, scope, nowMs = nowMs, parser = parser)
                try {
                    // This runs inside the try, so if it throws, the finally block still restores
                    // the wire, stops it and closes the session.
                    wire.afterTtoop()
                    val engine = OtaEngine(wire, null, nowMs = nowMs)
                    engine.update(pkg, onProgress, shouldCancel)
                } finally {
                    // Cleanup runs on success, failure, cancellation and exceptions alike. The
                    // wire is restored and stopped before the board session is closed.
                    wire.beforeTtoop()
                    wire.stop()
                    // Oturumu her durumda kapat; kapanış hatası yutulur.
                    runCatching { client.otaClose() }
                }
            }
            is UltraReply.OtaDenied -> OtaOutcome.Failed(
                OtaStage.BEGIN, UltraCodes.otaDenyText(opened.code), opened.code)
            else -> OtaOutcome.Failed(OtaStage.BEGIN, "OTA oturumu açılamadı: $opened")
        }
    }
}

/**
 * OTA hata kodunun kullanıcı metni.
 */
fun otaCodeText(code: Int): String = OtaErrorCodes.userText(code)
