package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import tr.com.aldalia.radarwash.ble.ScannedDevice
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals

/**
 * Extends AndroidViewModel so the Application is available.
 */
class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    enum class Conn { OFF, DEMO, BLE }

    /**
     * Defaults start with four outputs all false, radar slots numbered 1 to 4 and gate slots
     * indexed 0 and 1, so list sizes are fixed before any data arrives. The nullable fields start
     * as null, and conn starts as OFF.
     */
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
        val outputs: List<Boolean> = listOf(false, false, false, false),
        val testMode: Boolean? = null,
        val radar: List<RadarSlot> = (1..4).map { RadarSlot(it, false) },
        val trends: Map<Int, List<TrendPoint>> = emptyMap(),
        val roundMs: Long? = null,
        val pollMs: Long? = null,
        val gates: List<GateSlot> = (0..1).map { GateSlot(it) },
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
    ) {
        // False when cfg or its role is null; otherwise true only if role equals "SLAVE", ignoring
        // case.
        val slave get() = cfg?.role?.equals("SLAVE", true) == true
    }
}
