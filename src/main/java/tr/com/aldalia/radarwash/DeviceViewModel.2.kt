package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.protocol.ultrans.SahaLogic
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCommand
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals
import tr.com.aldalia.radarwash.rec.FieldRecorder

class DeviceViewModel(
    application: Application,
    private val recorder: FieldRecorder,
) : AndroidViewModel(application) {

    private var client: UltraClient? = null
    private var pollJob: Job? = null
    private var pollTick: Long = 0    // yoklama sayacı (test modu seyrek)
    private val _ui = MutableStateFlow(UiState())
    private val lastChangeAt = HashMap<Int, Long>()
    private val lastDistance = HashMap<Int, Int?>()

    companion object

    private fun startPolling() {
        stopPolling()
        pollTick = 0
        // Cleared so change times from an earlier session do not carry over.
        lastChangeAt.clear(); lastDistance.clear()
        pollJob = viewModelScope.launch {
            var lastStart = 0L
            while (isActive) {
                val start = System.currentTimeMillis()
                pollOnce()
                val round = System.currentTimeMillis() - start
                _ui.value = _ui.value.copy(
                    round = round,
                    period = if (lastStart > 0) start - lastStart else null,
                )
                lastStart = start
                // Keeps rounds about one second apart: a 300 ms round waits 700 ms, while a 1200
                // ms round still waits the 50 ms minimum.
                delay((1000 - round).coerceAtLeast(50))
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    // --- tek yoklama turu ---

    suspend fun pollOnce() {
        val c = client ?: return
        // Sayacın artırılmadan önceki değeri kullanılır
        val tick = pollTick++
        // Durum ve girişler her turda
        runCatching { c.status() }.onSuccess {
            _ui.value = _ui.value.copy(status = it)
        }
        runCatching { c.inputs() }.onSuccess {
            _ui.value = _ui.value.copy(inputs = UltraSignals.inputs(it))
        }

        // Uses the last stored status, so a failed status() read leaves the previous value; with
        // no status the node counts as not alive.
        val status = _ui.value.status
        val slots = (1..4).map { node ->
            val alive = status?.let { UltraSignals.nodeAlive(it.healthyMask, node) } ?: false
            try {
                val reply = c.exchange(
                    UltraCommand.radar(node),
                    alreadyFramed = true,
                ) { it is UltraReply.RadarReading || it is UltraReply.RadarNone || it is UltraReply.RadarError }
                    .first()
                when (reply) {
                    is UltraReply.RadarReading ->
                        RadarSlot(node, alive, reading = reply, error = null)
                    is UltraReply.RadarNone ->
                        RadarSlot(node, alive, reading = null, error = "bu düğümde radar yok")
                    is UltraReply.RadarError ->
                        RadarSlot(node, alive, reading = null, error = "radar çerçevesi okunamadı")
                    else -> RadarSlot(node, alive, reading = null, error = "beklenmeyen yanıt")
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate so that stopPolling can end the loop; the generic
                // catch below would otherwise turn it into a slot error.
                throw e
            } catch (e: Exception) {
                RadarSlot(node, alive, reading = null, error = e.message)
            }
        }

        // Trend ve düğüm-başı "son değişim"
        val now = System.currentTimeMillis()
        // Works on a copy so the map held by the current state is not changed in place.
        val newTrends = _ui.value.trends.toMutableMap()
        val outSlots = slots.map { slot ->
            val d = SahaLogic.liveDistanceCm(slot.alive, slot.reading)
            // A switch to or from null counts as a change; a node that is null from the start gets
            // no change time.
            if (d != lastDistance[slot.node]) {
                lastDistance[slot.node] = d
                lastChangeAt[slot.node] = now
            }
            val list = (newTrends[slot.node] ?: emptyList()).toMutableList()
            list.add(TrendPoint(now, d))
            // son 60 sn
            while (list.size > 1 && now - list.first().tMs > 60_000) list.removeAt(0)
            newTrends[slot.node] = list
            // Whole seconds since the last change, e.g. 2500 ms gives 2; clamped at 0 if the clock
            // steps back.
            val changedAge = lastChangeAt[slot.node]?.let { ((now - it) / 1000).coerceAtLeast(0) }
            slot.copy(changedSec = changedAge)
        }
        _ui.value = _ui.value.copy(
            slots = outSlots,
            trends = newTrends,
            recorderLines = recorder.lines,
        )

        // Test modu rozeti, seyrek yoklanır
        if (tick % 5 == 0L) {
            refreshTestMode(c)
        }
        // Kapılar her turda okunur
        if (tick % 1 == 0L) {
            readGates(c)
        }
    }

}
