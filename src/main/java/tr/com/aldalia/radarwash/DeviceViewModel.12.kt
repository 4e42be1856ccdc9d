package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import tr.com.aldalia.radarwash.ble.ScannedDevice
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.FirmwareRelease
import tr.com.aldalia.radarwash.protocol.ota.OtaOutcome
import tr.com.aldalia.radarwash.protocol.ota.OtaProgress
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals

/**
 * Extends AndroidViewModel, so it holds the Application rather than an Activity and survives
 * configuration changes. The nested types below carry only val fields. UiState is a plain class,
 * not a data class, so two snapshots compare by identity rather than by field values, and it has
 * no copy(); each change needs a new instance built with every field.
 */
class DeviceViewModel(application: Application) : AndroidViewModel(application) {
    /** Result of the app update check. */
    data class AppUpdate(
        val checked: Boolean = false,
        val available: Boolean = false,
        val required: Boolean = false,
        val versionCode: Int = 0,
        val versionName: String? = null,
        val apkUrl: String? = null,
        val note: String? = null,
    )

    companion object {}

    /** Connection kind: none, demo or a real BLE link. */
    enum class Conn {
        /**
         * Reordering these entries changes their ordinal values, so anything that relies on
         * ordinal or compareTo would shift with it.
         */
        OFF,
        DEMO,
        BLE,
    }

    /** The OTA pane's state, kept apart from [UiState]. */
    data class FirmwareState(
        val pkg: FirmwarePackage? = null,
        val pkgSource: String? = null,
        val release: FirmwareRelease? = null,
        val latestNote: String? = null,
        val target: Int = 0,
        val progress: OtaProgress? = null,
        val running: Boolean = false,
        val canceling: Boolean = false,
        val outcome: OtaOutcome? = null,
        val message: String? = null,
        val failed: Boolean = false,
    )

    /** One gate's reading or a plain-language note. */
    data class GateSlot(
        val gate: Int,
        val reading: UltraReply.GateReading? = null,
        val note: String? = null,
    ) {
        /** Gate 0 is shown as "A", any other as "B". */
        val name: String get() = if (gate == 0) "A" else "B"
    }

    /** One radar node's slot: liveness, reading or a plain-language note. */
    data class RadarSlot(
        val node: Int,
        val alive: Boolean,
        val reading: UltraReply.RadarReading? = null,
        val note: String? = null,
        /** Seconds since this node's value last changed; `null` = no value. */
        val changedAgoS: Long? = null,
    )

    /** One sample of a trend: time in ms and distance in cm (`null` = no value). */
    data class TrendPoint(
        val tMs: Long,
        val cm: Int?,
    )

    /** Render snapshot of the device screen. */
    class UiState(
        val conn: Conn,
        val linkName: String?,
        val connecting: Boolean,
        val scanning: Boolean,
        val devices: List<ScannedDevice>,
        val banner: List<String>,
        val status: UltraReply.SystemStatus?,
        val cfg: UltraReply.ConfigIdentity?,
        val inputs: UltraSignals.Inputs?,
        val outputs: List<Boolean>,
        val testMode: Boolean?,
        val radar: List<RadarSlot>,
        val trends: Map<Int, List<TrendPoint>>,
        val roundMs: Long?,
        val pollMs: Long?,
        val gates: List<GateSlot>,
        val params: Map<Int, Int>,
        val layout: UltraReply.YerLayout?,
        val layoutSupported: Boolean?,
        val layoutError: String?,
        val paramCount: Int,
        val events: List<UltraReply.EventEntry>,
        val eventTotal: Int,
        val pinAssigned: Boolean?,
        val wrongPinCount: Int,
        val locked: Boolean,
        val lockRemainingS: Int?,
        val error: String?,
        val notice: String?,
        val busy: Boolean,
        val log: List<String>,
        val recActive: Boolean,
        val recLines: Int,
        val recFileName: String?,
        val recShareUri: String?,
        val recError: String?,
        val update: AppUpdate,
    )
}
