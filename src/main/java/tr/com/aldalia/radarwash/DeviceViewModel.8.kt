package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(UiState())
    private var client: UltraClient? = null

    companion object

    /**
     * Tek-kanal açık-tutma darbesi: çıkışı açar, holdMs kadar bekler ve
     * sonra kapatır. İşlem süresince busy açık kalır.
     */
    fun pulseOutput(uiIndex: Int, holdMs: Long) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            // The UI numbers outputs from 1 and the device from 0, so uiIndex 1 writes output 0.
            runCatching { c.writeOutput(uiIndex - 1, true) }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = e.message ?: "darbe gönderilemedi")
                    log("Röle darbesi gönderilemedi: ${e.message}")
                    // onFailure is inline, so this return leaves the whole coroutine: no off write
                    // and no readOutputs follow, and busy has already been cleared above.
                    return@launch
                }
                .onSuccess { r ->
                    if (r is UltraReply.OutputDenied) {
                        val text = "Darbe reddedildi: ${UltraCodes.outputDenyText(r.code)}"
                        _ui.value = _ui.value.copy(busy = false, error = text)
                        log(text)
                        return@launch
                    }
                    log("Röle darbesi: çıkış $uiIndex AÇIK (${holdMs} ms)")
                }
            // Reading right after switching on lets the UI show the output as on during the hold.
            readOutputs()
            delay(holdMs)
            // A failed off write is only logged; busy is still cleared below and the outputs are
            // re-read.
            runCatching { c.writeOutput(uiIndex - 1, false) }
                .onFailure { e -> log("Darbe kapatma hatası: ${e.message}") }
            _ui.value = _ui.value.copy(busy = false)
            readOutputs()
        }
    }

    /**
     * Uygulama arka plana geçince, açık bir test modu varsa
     * fire-and-forget kapatılır.
     */
    fun onAppBackground() {
        // Only a testMode of true triggers this; null and false both return.
        if (_ui.value.testMode != true) return
        viewModelScope.launch {
            val c = client ?: return@launch
            // testMode stays true unless the device confirms the switch-off.
            runCatching { c.setTestMode(false) }.onSuccess {
                val text = "Test modu kapatıldı (uygulama arka planda) — çıkışlar elle sürülmez"
                _ui.value = _ui.value.copy(
                    testMode = false,
                    message = text
                )
                log(text)
            }.onFailure { e -> log("Test modu arka planda kapatılamadı: ${e.message}") }
        }
    }

    // --- E-stop kilidi ---

    fun estopClear() {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            runCatching { c.estopClear() }
                .onSuccess { r ->
                    val text = UltraCodes.estopText(r.code)
                    _ui.value = _ui.value.copy(busy = false, message = text)
                    log("E-stop kilidi: $text (FW kodu ${r.code})")
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = pinError(e))
                }
        }
    }

    // --- Duruş onayı ---

    fun ackStop() {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            runCatching { c.ackStop() }
                .onSuccess { r ->
                    val text = UltraCodes.ackText(r.code)
                    _ui.value = _ui.value.copy(busy = false, message = text)
                    log("Duruş onayı: $text (FW kodu ${r.code})")
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = pinError(e))
                }
        }
    }
}
