package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.protocol.ultrans.UltraAuthRequiredException
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

/**
 * Every device action silently does nothing while client is null.
 */
class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    private var client: UltraClient? = null

    private val _ui = MutableStateFlow(UiState())

    private val _sessionFlow: MutableStateFlow<UltraClient.SessionState>

    companion object

    fun login(pin: String) {
        // A bad format is reported locally and no device call is made.
        val fmt = UltraClient.validatePinFormat(pin)
        if (fmt != null) {
            _ui.value = _ui.value.copy(pinError = fmt)
            return
        }
        viewModelScope.launch {
            // With no client the call returns before pinBusy is set, so nothing on screen changes.
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(pinBusy = true, pinError = null)
            runCatching { c.login(pin) }
                .onSuccess { r ->
                    _ui.value = _ui.value.copy(
                        pinBusy = false,
                        // FW code 3 means the PIN is locked out.
                        pinLocked = r.code == 3,
                        pinLockRemainingS = r.lockRemainingS,
                        pinStatus = UltraCodes.pinText(r.code, r.lockRemainingS),
                    )
                    log("PIN: " + UltraCodes.pinText(r.code, r.lockRemainingS))
                    // Runs for every reply code, including the lockout code; only a thrown error
                    // skips the refresh.
                    refreshAll()
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(pinBusy = false, pinError = pinError(e))
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // The session is cleared locally even if the device call fails.
            runCatching { c.logout() }
            _sessionFlow.value = UltraClient.SessionState()
            log("Oturum kapatıldı")
        }
    }

    fun changePin(old: String, new: String) {
        // Only the new PIN is format-checked; the old one goes to the device as typed.
        val fmt = UltraClient.validatePinFormat(new)
        if (fmt != null) {
            _ui.value = _ui.value.copy(pinError = fmt)
            return
        }
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(pinBusy = true, pinError = null)
            runCatching { c.changePin(old, new) }
                .onSuccess { r ->
                    val text = UltraCodes.pinText(r.code)
                    _ui.value = _ui.value.copy(pinBusy = false, pinStatus = text)
                    log("PIN değiştir: $text (FW kodu ${r.code})")
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(pinBusy = false, pinError = pinError(e))
                }
        }
    }

    /**
     * An auth-required failure gets a fixed login prompt; otherwise the message is used, then the
     * class name, then a generic text.
     */
    private fun pinError(e: Throwable): String =
        if (e is UltraAuthRequiredException) {
            "PIN oturumu gerekli — giriş yapın"
        } else {
            e.message ?: e::class.simpleName ?: "bilinmeyen hata"
        }

    /** [uiIndex] is 1-based as shown in the UI; the device expects a 0-based output index. */
    fun writeOutput(uiIndex: Int, on: Boolean) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(pinBusy = true, pinError = null)
            runCatching { c.writeOutput(uiIndex - 1, on) }
                .onSuccess { r ->
                    val denied = r as? UltraReply.OutputDenied
                    // Any reply other than OutputDenied is reported as the requested on or off
                    // state.
                    val msg = if (denied != null) {
                        UltraCodes.outputDenyText(denied.code)
                    } else {
                        "Çıkış $uiIndex " + (if (on) "AÇIK" else "KAPALI")
                    }
                    _ui.value = _ui.value.copy(pinBusy = false, pinStatus = msg)
                    log(msg)
                    // Outputs are re-read after every reply, denied or not.
                    readOutputs()
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(pinBusy = false, pinError = e.message ?: "yazma başarısız")
                }
        }
    }
}
