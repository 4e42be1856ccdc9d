package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.ble.BleUltraLink
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

class DeviceViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    private val _ui = MutableStateFlow(UiState())

    private var client: UltraClient? = null
    // Kartın yeniden başlatılması gibi beklenen kopuşlarda true olur.
    @Volatile
    private var expectDisconnect = false
    private var link: BleUltraLink? = null

    fun setTestMode(on: Boolean) {
        viewModelScope.launch {
            // With no client the call does nothing: actionBusy is not set and no message is shown.
            val c = client ?: return@launch
            // This clears the previous error. actionBusy stays true until either the success or
            // the failure branch resets it.
            _ui.value = _ui.value.copy(actionBusy = true, actionError = null)
            // Any reply other than TestModeState sets testMode to null, because the resulting
            // state is unknown.
            runCatching { c.setTestMode(on) }.fold(
                onSuccess = { r ->
                    val msg = when (r) {
                        is UltraReply.TestModeDenied ->
                            "Test modu açılamadı: çevrim ${fsmName(r.fsm)} — yalnız IDLE"
                        is UltraReply.TestModeState ->
                            "Test modu ${if (r.on) "AÇIK" else "KAPALI"}"
                        else -> "Test modu yanıtı: $r"
                    }
                    _ui.value = _ui.value.copy(
                        actionBusy = false,
                        testMode = (r as? UltraReply.TestModeState)?.on,
                        actionMessage = msg,
                    )
                    log(msg)
                },
                onFailure = { e ->
                    _ui.value = _ui.value.copy(actionBusy = false, actionError = pinError(e))
                },
            )
        }
    }

    /** Donanım kimliğini yaz (0 = PF1, 1 = C1). */
    fun setHwVariant(src: Int) {
        // The range is checked before any coroutine starts, so a bad value never reaches the board
        // and actionBusy stays unchanged.
        if (src !in 0..1) {
            _ui.value = _ui.value.copy(actionError = "Donanım kimliği 0 (PF1) ya da 1 (C1) olmalı")
            return
        }
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(actionBusy = true, actionError = null)
            runCatching { c.setHwVariant(src) }.fold(
                onSuccess = { r ->
                    val msg = when (r) {
                        is UltraReply.ConfigHw -> {
                            // Kart yeniden başlıyorsa bağlantı yeniden kurulur;
                            // aksi halde yalnız veriler yenilenir.
                            val say = "Donanım kimliği yazıldı: ${UltraCodes.hwVariantText(r.variant)} — " +
                                if (r.reboot) "kart yeniden başlıyor, bağlantı kurulacak"
                                else "kart yeniden başlatma bildirmedi, bağlantı yenileniyor"
                            _ui.value = _ui.value.copy(actionBusy = false, actionMessage = say)
                            log(say)
                            if (r.reboot) reconnectAfterReboot() else refreshAll()
                            // Returning here skips the assignment below, so a successful write is
                            // never shown as actionError.
                            return@fold
                        }
                        is UltraReply.ConfigDenied ->
                            "Donanım kimliği yazılamadı: ${UltraCodes.cfgErrorText(r.code)}"
                        else -> "Donanım kimliği yanıtı beklenmedik: $r"
                    }
                    _ui.value = _ui.value.copy(actionBusy = false, actionError = msg)
                    log(msg)
                },
                onFailure = { e ->
                    val msg = e.message ?: "kimlik yazılamadı"
                    _ui.value = _ui.value.copy(
                        actionBusy = false, actionError = msg)
                    log("Donanım kimliği yazılamadı: $msg")
                },
            )
        }
    }

    /** Kart yeniden başladıktan sonra BLE bağlantısını yeniden kur: eski
     *  bağlantıyı kapat, 3 sn bekle, aynı cihaza yeniden bağlan. */
    private suspend fun reconnectAfterReboot() {
        val oldLink = link
        if (oldLink == null) {
            // Bağlantı yoksa yalnız ekranı yenile.
            kotlinx.coroutines.delay(1500)
            refreshAll()
            return
        }
        // Cihazı ve bağlantı adını eski bağlantı kapanmadan al.
        val dev = oldLink.deviceRef
        val bagAdi = _ui.value.linkName ?: dev.address
        // Kopuşu beklenen olarak işaretle, yoklamayı durdur, eski bağlantıyı kapat.
        expectDisconnect = true
        stopPolling()
        // The client is closed and nulled before the link, so actions started meanwhile return
        // early instead of using a closing connection.
        client?.close(); client = null
        link = null
        // A failure while closing the old link is ignored so the reconnect still runs.
        runCatching { oldLink.close() }
        // Ekranı yeniden başlatma durumuna al ve kartın açılmasını bekle.
        _ui.value = _ui.value.copy(
            fsm = null,
            inputs = null,
            outputs = List(4) { false },
            testMode = null,
            actionMessage = "Kart yeniden başlıyor — bağlantı kurulacak",
        )
        kotlinx.coroutines.delay(3000)
        // This uses the device and name captured before closing, since link is null by now.
        connect(dev, bagAdi)
    }

}
