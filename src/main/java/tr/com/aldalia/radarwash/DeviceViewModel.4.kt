package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.protocol.ultrans.YerlesimLogic

// This file shows part 4 of the DeviceViewModel class: the actions that read, write and
// factory-reset the device layout on the view model scope and publish their outcome to the UI state.
// Members of the class used here but declared in other parts:
//   private fun log(line: String)
//   class UiState
class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every action below copies this state and changes only its own fields, so fields it leaves
     * alone keep their last value.
     */
    private val _ui = MutableStateFlow(UiState())

    private var client: UltraClient? =null

    companion object

    /** Yerleşimi cihazdan oku ve UI durumuna yükle. */
    fun readLayout() {
        viewModelScope.launch {
            // With no client the action does nothing: the busy flag is never set, so it cannot get
            // stuck.
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(yerBusy = true)
            // Every result branch and the failure branch clear yerBusy; a new branch must do the
            // same.
            runCatching { c.layoutRead() }
                .onSuccess { r -> when (r) {
                    is UltraReply.YerLayout -> _ui.value = _ui.value.copy(
                        yerLayout = r, yerAvailable = true, yerLoadError = null, yerBusy = false)
                    is UltraReply.PortDenied -> _ui.value = _ui.value.copy(
                        yerLayout = null, yerAvailable = false, yerLoadError = null, yerBusy = false)
                    is UltraReply.YerError -> _ui.value = _ui.value.copy(
                        yerAvailable = true,
                        yerLoadError = "Yerleşim okunamadı: ${UltraCodes.layoutText(r.code)}",
                        yerBusy = false)
                    else -> _ui.value = _ui.value.copy(
                        yerLoadError = "Yerleşim yanıtı beklenmedik: $r", yerBusy = false)
                } }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(
                        yerLoadError = "Yerleşim okunamadı: ${e.message ?: "zaman aşımı"}", yerBusy = false)
                }
        }
    }

    /** Ekrandaki sürgü/şartname değerlerini geçerli yerleşim olarak yaz; taslak önce
     * doğrulanır. Başarıda cihazın yeni durumu tekrar okunur. */
    fun saveLayout(draft: YerlesimLogic.YerlesimDraft) {
        // Validation runs before launching, so an invalid draft never reaches the device and never
        // sets the busy flag.
        val hata = draft.validate()
        if (hata != null) {
            _ui.value = _ui.value.copy(
                yerError = "Yerleşim geçersiz: ${hata.text}")
            return
        }
        viewModelScope.launch {
            val c = client ?: return@launch
            // Clearing yerError here drops the previous error, so only this attempt's outcome is
            // shown.
            _ui.value = _ui.value.copy(yerBusy = true, yerError = null)
            val f = draft.writeFields()
            runCatching {
                // writeFields must give at least nine values in layoutWrite's order. Indexing is
                // inside runCatching, so a shorter list fails here instead of crashing.
                c.layoutWrite(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8])
            }.onSuccess { r -> when (r) {
                is UltraReply.YerWritten -> {
                    val msg = "Yerleşim yazıldı (seq ${r.seq}) — kapı genişlikleri güncellendi"
                    _ui.value = _ui.value.copy(yerBusy = false, yerNot = msg)
                    log(msg)
                    // The layout is read back from the device rather than taken from the draft.
                    // readLayout launches its own coroutine and sets the busy flag again.
                    readLayout()
                }
                is UltraReply.YerError -> {
                    val msg = "Yerleşim reddedildi: ${UltraCodes.layoutText(r.code)} (FW kodu ${r.code})"
                    _ui.value = _ui.value.copy(yerBusy = false, yerError = msg)
                    log(msg)
                }
                else -> {
                    val msg = "Yerleşim yanıtı beklenmedik: $r"
                    _ui.value = _ui.value.copy(yerBusy = false, yerError = msg)
                    log(msg)
                }
            } }.onFailure { e ->
                val msg = "Yerleşim yazılamadı: ${e.message ?: "zaman aşımı — kartı okuyup yeniden deneyin"}"
                _ui.value = _ui.value.copy(yerBusy = false, yerError = msg)
                log(msg)
            }
        }
    }

    /** FABRİKA YERLEŞİM BUTONU: cihazın fabrika yerleşimine dön. Başarıda
     * yerleşim yeniden okunup ekrana yüklenir. */
    fun factoryLayout() {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(yerBusy = true, yerError = null)
            runCatching { c.layoutFactory() }
                .onSuccess { r -> when (r) {
                    is UltraReply.YerFactoryResult -> {
                        _ui.value = _ui.value.copy(yerBusy = false,
                            yerNot = "Fabrika yerleşimi geri yüklendi (seq ${r.seq})")
                        log("Fabrika yerleşimi geri yüklendi (seq ${r.seq})")
                        // As after a write, the restored layout is re-read from the device instead
                        // of being assumed.
                        readLayout()
                    }
                    is UltraReply.YerError -> {
                        val msg = "Fabrika yerleşimi reddedildi: ${UltraCodes.layoutText(r.code)} (FW kodu ${r.code})"
                        _ui.value = _ui.value.copy(yerBusy = false, yerError = msg)
                        log(msg)
                    }
                    else -> {
                        val msg = "Fabrika yanıtı beklenmedik: $r"
                        _ui.value = _ui.value.copy(yerBusy = false, yerError = msg)
                        log(msg)
                    }
                } }
                .onFailure { e ->
                    val msg = "Fabrika yerleşimi gönderilemedi: ${e.message ?: "zaman aşımı"}"
                    _ui.value = _ui.value.copy(yerBusy = false, yerError = msg)
                    log(msg)
                }
        }
    }

}
