package tr.com.aldalia.radarwash.permissions

import android.Manifest

/**
 * BLE hazırlık kuralının (hangi izin, ne zaman konum-servisi) SAF Kotlin'de
 * tek noktalanmış hâli.
 */
object BleReadiness {

    /** Android 12+ (API 31) için BLUETOOTH_SCAN/BLUETOOTH_CONNECT,
     *  daha eski sürümlerde ACCESS_FINE_LOCATION. */
    fun permissions(sdkInt: Int = android.os.Build.VERSION.SDK_INT): List<String> =
        if (sdkInt >= android.os.Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /** API 31 altındaki cihazlarda tarama için konum servisinin açık
     *  olması gerekir. */
    fun needsLocationServices(sdkInt: Int = android.os.Build.VERSION.SDK_INT): Boolean =
        sdkInt < android.os.Build.VERSION_CODES.S

    /** Taramayı başlatmayı engelleyen nedenler; [firstBlocker] ilkini
     *  döner, null = taramayı başlatmaya hazır. */
    enum class Blocker {
        PERMISSION, PERMISSION_DENIED_FOREVER, BLUETOOTH_OFF, NO_ADAPTER,
        LOCATION_SERVICES_OFF,
    }

    fun firstBlocker(
        permissionsGranted: Boolean,
        permissionsDeniedForever: Boolean,
        hasAdapter: Boolean,
        bluetoothOn: Boolean,
        locationServicesOn: Boolean,
        sdkInt: Int = android.os.Build.VERSION.SDK_INT,
    ): Blocker? = when {
        // Branch order sets priority: a missing adapter outranks everything, and permanent denial
        // must come before plain denial because both have permissionsGranted false.
        !hasAdapter              -> Blocker.NO_ADAPTER
        // A forever-denied flag is ignored once permissions are granted.
        !permissionsGranted && permissionsDeniedForever -> Blocker.PERMISSION_DENIED_FOREVER
        !permissionsGranted      -> Blocker.PERMISSION
        !bluetoothOn             -> Blocker.BLUETOOTH_OFF
        // Below API 31 only; from 31 up, locationServicesOn never blocks.
        needsLocationServices(sdkInt) && !locationServicesOn -> Blocker.LOCATION_SERVICES_OFF
        else                     -> null
    }
}
