package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

class DeviceViewModel(application: Application) : AndroidViewModel(application) {
    data class UiState(
        val scanning: Boolean = false,
        val connecting: Boolean = false,
        val error: String? = null,
        val busy: Boolean = false,
        // Canlı istatistik
        val pressureBar: Float = 0f,
        val flowLmin: Float = 0f,
        val cumulativeL: Float = 0f,
        val status: String = "Hazır",
        val activeMode: Int = -1,
        val serial: String? = null,
        val modelName: String? = null,
        val outputsOn: List<Boolean?> = emptyList(),
        // Parametre tablosu (okut ile doldurulur)
        val params: List<ParamValue>? = null,
        val paramsAnnounced: Int = 0,
        // Olay kaydı
        val events: List<DeviceEvent> = emptyList(),
        val eventsTotal: Int = 0,
        // PIN / korumalı tablo
        val pinAssigned: Boolean? = null,
        val pinWrongCount: Int = 0,
        val pinLocked: Boolean = false,
        val pinLockedUntilS: Int? = null
    )

    private var client: UltraClient? = null
    private var slpPort: ComPort? = null
    private var evtActiveLast: Boolean? = null
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private val _ui = MutableStateFlow(UiState())

    
    private fun readOutputs() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // Output numbers 1 to 4 are sent as indices 0 to 3. A failed read or an unexpected
            // reply counts as off, so the list always has four entries and none is null.
            val list = (1..4).map { n ->
                runCatching {
                    (c.readOutput(n - 1) as? UltraReply.OutputState)?.on == true
                }.getOrNull() ?: false
            }
            // The four states are published together, only after every read has returned.
            _ui.value = _ui.value.copy(outputsOn = list)
        }
    }
    
    /** PIN durumunu sorgular (atanmış mı, hatalı deneme sayısı, kilit durumu). */
    fun readPinStatus() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // On failure the earlier PIN fields are kept unchanged and no error is shown.
            runCatching { c.pinStatus() }.onSuccess { s ->
                _ui.value = _ui.value.copy(
                    pinAssigned = s.assigned,
                    pinWrongCount = s.wrongCount,
                    pinLocked = s.locked,
                    pinLockedUntilS = s.lockRemainingS
                )
            }
        }
    }
    
    /** Parametre tablosunu okur. */
    fun readParams() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // Both result branches clear busy. With no client the call returns before this, so
            // busy is never set.
            _ui.value = _ui.value.copy(busy = true)
            // Döküm eksik olsa da değerler gösterilir; eksiklik hata satırında bildirilir.
            runCatching { c.paramTable() }
                .onSuccess { t ->
                    _ui.value = _ui.value.copy(
                        params = t.values,
                        paramsAnnounced = t.announcedCount,
                        error = if (t.announcedCount > 0 && !t.complete)
                                    "Parametre dökümü eksik: ${t.values.size}/${t.announcedCount} satır (Yenile)"
                                else _ui.value.error,
                        busy = false
                    )
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(error = "Parametre tablosu okunamadı: ${e.message}", busy = false)
                }
        }
    }

    /** Cihazdan [count] adet olay kaydını okur. */
    fun readEvents(count: Int = 8) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true)
            // The result is destructured as the total event count on the device plus the list of
            // events that were read.
            runCatching { c.events(count) }
                .onSuccess { (total, evs) ->
                    _ui.value = _ui.value.copy(
                        events = evs,
                        eventsTotal = total,
                        busy = false
                    )
                }
                .onFailure {
                    _ui.value = _ui.value.copy(error = "Olay kaydı okunamadı: ${it.message}", busy = false)
                }
        }
    }

    companion object {
        val MODE_SYMBOL_TO_ID = mapOf(
            "SB" to 30, "PB" to 21, "CB" to 31,
            "1B" to 15, "2B" to 16, "3B" to 17, "4B" to 18,
            "1S" to 10, "2S" to 11, "3S" to 12, "4S" to 13, "5S" to 14,
        )
    }
}
