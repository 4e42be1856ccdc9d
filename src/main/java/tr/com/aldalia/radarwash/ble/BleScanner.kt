package tr.com.aldalia.radarwash.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import java.util.LinkedHashMap
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * BLE cihaz bulma. scan() bir Flow üretir — toplanırken tarama çalışır, iptal
 * edildiğinde durur.
 */
class BleScanner(private val context: Context) {

    fun scan(): Flow<List<ScannedDevice>> = callbackFlow {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        // If Bluetooth is off or missing, the flow emits one empty list and completes instead of
        // waiting.
        if (scanner == null) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        // Keyed by MAC, so repeated advertisements from one device replace its entry instead of
        // adding a new one.
        val found = LinkedHashMap<String, ScannedDevice>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                val name = result.scanRecord?.deviceName ?: return
                found[device.address] = ScannedDevice(device, name, result.rssi)
                // Each emission is a fresh copy sorted strongest signal first, so collectors never
                // hold the live map.
                trySend(found.values.sortedByDescending { it.rssi })
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "tarama başarısız kod=$errorCode")
                // The flow stays open after a failure; only the list is cleared.
                trySend(emptyList())
            }
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        runCatching { scanner.startScan(null, settings, callback) }
            .onFailure {
                Log.w(TAG, "tarama başlatılamadı: ${it.message}")
                close(it)
            }

        // Runs when the collector cancels; stopScan errors are swallowed so closing always
        // finishes.
        awaitClose { runCatching { scanner.stopScan(callback) } }
    }

    companion object {
        private const val TAG = "BleScanner"
    }
}
