package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

class DeviceViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    private var client: UltraClient? = null

    private val _ui = MutableStateFlow(UiState())

    /** Test modunu karttan okur; kart test modunu kendisi kapattıysa bunu bildirir
     *  ve olayları yeniden okur. */
    private suspend fun refreshTestMode(c: UltraClient) {
        // Önceki değer, okuma başlamadan alınır.
        val was = _ui.value.testMode
        // A failed read leaves the stored test mode and message unchanged.
        val r = runCatching { c.testMode() }
        r.onSuccess { tm ->
            if (was == true && !tm.on) {
                val msg = "Test modu kartta kapandı — çıkışlar kendiliğinden kapatıldı"
                _ui.value = _ui.value.copy(testMode = false, readMsg = msg)
                log(msg); readEvents()
            } else if (was != tm.on) {
                _ui.value = _ui.value.copy(testMode = tm.on)
            }
        }
    }

    /** 0 ve 1 numaralı kapıları okur; her kapı için okuma ya da hata metni tutulur. */
    suspend fun readGates(c: UltraClient) {
        // Each gate is read on its own, so an error on gate 0 still leaves gate 1's reading in the
        // list.
        val slots = (0..1).map { i -> try {
            when (val r = c.gate(i)) {
                is UltraReply.GateReading -> GateSlot(i, r, null)
                is tr.com.aldalia.radarwash.protocol.ultrans.UltraReply.GateDenied -> GateSlot(i, null, UltraCodes.gateDenyText())
                is tr.com.aldalia.radarwash.protocol.ultrans.UltraReply.GateError -> GateSlot(i, null, "kapı numarası reddedildi")
                else -> GateSlot(i, null, "beklenmeyen yanıt")
            }
        } catch (e: CancellationException) { throw e }
        // İptal yutulmaz; diğer hatalar kapının hata metni olur.
        catch (e: Exception) { GateSlot(i, null, e.message) } }
        // Both slots replace the list together, so the UI never shows one gate updated and the
        // other stale.
        _ui.value = _ui.value.copy(gates = slots)
    }

    /** Cihaz bilgisi, yapılandırma, test modu ve tüm durum okumalarını yeniler. */
    fun refreshAll() {
        viewModelScope.launch {
            // Without a client, nothing is read and the state stays as it was.
            val c = client ?: return@launch
            // ── Cihaz bilgisi + yapılandırma ───────────────────────────────────
            runCatching { c.banner() }.onSuccess { lines ->
                val ids = lines.filterIsInstance<UltraReply.Identity>()
                    .map { "ULTRANS ${it.kind} ${it.version}" }
                // Only Identity lines from the banner are kept; other banner lines are dropped.
                _ui.value = _ui.value.copy(identity = ids)
            }
            // A reply other than ConfigIdentity stores null.
            runCatching { c.cfg() }.onSuccess { cfg ->
                _ui.value = _ui.value.copy(cfg = (cfg as? tr.com.aldalia.radarwash.protocol.ultrans.UltraReply.ConfigIdentity))
            }
            // ── Test modu ──────────────────────────────────────────────────────
            runCatching { c.testMode() }.onSuccess { tm ->
                _ui.value = _ui.value.copy(testMode = tm.on)
            }
            // ── Durum okumaları ────────────────────────────────────────────────
            readOutputs(); readPinStatus(); readParams(); readEvents()
            readLayout()
            // Ayrıntılar arka planda okunur.
            launch { refreshAllDetails(c) }
        }
    }
}
