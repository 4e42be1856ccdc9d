package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import tr.com.aldalia.radarwash.ble.BleUltraLink
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.FirmwareVersion
import tr.com.aldalia.radarwash.protocol.ota.OtaDirectClient
import tr.com.aldalia.radarwash.protocol.ota.OtaOutcome
import tr.com.aldalia.radarwash.protocol.ota.OtaProgress
import tr.com.aldalia.radarwash.protocol.ota.OtaStage
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.rec.FieldRecorder

class DeviceViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    private val _ui = MutableStateFlow(UiState())

    private val _fw = MutableStateFlow(FirmwareState())

    private val recorder = FieldRecorder(getApplication())

    private var link: BleUltraLink? = null
    private var client: UltraClient? = null
    private var demoLink: DemoUltraLink? = null

    /** Set before a deliberate link drop (master flash) so that disconnect isn't counted as an
     *  unexpected drop. */
    @Volatile private var expectDisconnect: Boolean = false

    /**
     * Returns null when the banner call throws or carries no identity line of kind "FW"; the kind
     * match ignores case and the first match wins.
     */
    private suspend fun masterFirmwareVersion(client: UltraClient): Long? {
        val lines = runCatching { client.banner() }.getOrNull() ?: return null
        val master = lines.filterIsInstance<UltraReply.Identity>()
            .firstOrNull { it.kind.equals("FW", ignoreCase = true) }?.version
        return master?.let { FirmwareVersion.parseLeading(it) }
    }

    /**
     * Master update: asks the card to switch into its bootloader (link drops), re-attaches a BL
     * link, flashes, then reconnects the app. DEMO stops after the bootloader request and
     * reports that the real path needs hardware.
     */
    private suspend fun masterUpdate(
        client: UltraClient,
        link: BleUltraLink?,
        fw: FirmwarePackage,
        onProgress: (OtaProgress) -> Unit,
    ): OtaOutcome {
        // 1) put the card in its recovery shell — over the BLE link we have.
        val direct = OtaDirectClient(client, link ?: demoLink!!, viewModelScope)
        // The bootloader request goes over the current link, so a refusal returns here with that
        // link still open and untouched.
        if (!direct.requestBootloader()) {
            return OtaOutcome.Failed(OtaStage.IDENT,
                "kart BL'e geçişi onaylamadı (APP,OTA,OK gelmedi)")
        }
        // In DEMO the link is null, so the flow always stops after the bootloader request.
        val phone = link ?: return OtaOutcome.Failed(OtaStage.IDENT, "DEMO: master BL yolu donanım ister")
        _fw.value = _fw.value.copy(userMessage = "Kart BL'e geçti — yeniden bağlanılıyor…")
        // Address and name are captured now because the link fields are cleared below and the
        // reconnect needs both.
        val mac = phone.deviceRef
        val name = _ui.value.linkName
        // 2) transition, then attach a BL link at the recovery shell.
        expectDisconnect = true
        runCatching { phone.close() }
        // Cleared so onCleared and other callers never reach the closed pre-bootloader link.
        this.link = null; this.client = null
        delay(3000) // give the card time to reboot into the bootloader
        val blLink = BleUltraLink(getApplication(), mac)
        val outcome = try {
            blLink.connect()
            val blClient = UltraClient(blLink, viewModelScope)
            OtaDirectClient(blClient, blLink, viewModelScope).upload(fw, { viewModelScope.isActive }, onProgress)
        } catch (e: CancellationException) {
            runCatching { blLink.close() }; throw e
        } catch (e: Exception) {
            OtaOutcome.Failed(OtaStage.IDENT, "BL bağlantısı kurulamadı: " +
                "${e.message ?: e::class.simpleName} — kart BL'de kalmış olabilir, tekrar deneyin")
        } catch (e: Throwable) {
            runCatching { blLink.close() }; throw e
        }
        // Reached for both a successful upload and a Failed outcome, so the bootloader link is
        // always closed before reconnecting.
        runCatching { blLink.close() }
        // 3) bring the app back at the freshly-flashed edition.
        delay(2000)
        // The app reconnects even after a failed flash; when no link name is known, the address
        // string stands in for it.
        connect(mac, name ?: mac.address)
        return outcome
    }

    override fun onCleared() {
        stopPolling(); stopScan(); recorder.stop()
        client?.close(); link?.close()
        super.onCleared()
    }
}
