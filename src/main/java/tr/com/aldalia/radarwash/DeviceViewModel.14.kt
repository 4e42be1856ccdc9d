package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import tr.com.aldalia.radarwash.ble.ScannedDevice
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals

/**
 * Holds the screen state as one UiState snapshot. It extends AndroidViewModel, so it keeps the
 * Application rather than an Activity and survives configuration changes. A fresh UiState starts
 * with the transport OFF, every list and map empty and every nullable field null. Nullable flags
 * such as testMode and pinAssigned can therefore hold null as a third state besides true and
 * false.
 */
class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    /** Which transport is active. */
    enum class Conn { OFF, DEMO, BLE }

    /** Snapshot of the UI state. */
    data class UiState(
        val conn: Conn = Conn.OFF,
        val linkName: String? = null,
        val connecting: Boolean = false,
        val scanning: Boolean = false,
        val devices: List<ScannedDevice> = emptyList(),
        val banner: List<String> = emptyList(),
        val status: UltraReply.SystemStatus? = null,
        val cfg: UltraReply.ConfigIdentity? = null,
        val inputs: UltraSignals.Inputs? = null,
        val outputs: List<Boolean> = emptyList(),
        val testMode: Boolean? = null,
        val radar: List<RadarSlot> = emptyList(),
        val trends: Map<Int, List<TrendPoint>> = emptyMap(),
        val roundMs: Long? = null,
        val pollMs: Long? = null,
        val gates: List<GateSlot> = emptyList(),
        val params: Map<Int, Int> = emptyMap(),
        val layout: UltraReply.YerLayout? = null,
        val layoutSupported: Boolean? = null,
        val layoutError: String? = null,
        val paramCount: Int = 0,
        val events: List<UltraReply.EventEntry> = emptyList(),
        val eventTotal: Int = 0,
        val pinAssigned: Boolean? = null,
        val wrongPinCount: Int = 0,
        val locked: Boolean = false,
        val lockRemainingS: Int? = null,
        val error: String? = null,
        val notice: String? = null,
        val busy: Boolean = false,
        val log: List<String> = emptyList(),
        val recActive: Boolean = false,
        val recLines: Int = 0,
        val recFileName: String? = null,
        val recShareUri: String? = null,
        val recError: String? = null,
        val update: AppUpdate = AppUpdate(),
    )

}
