/*
 * Copies each scanned device list into the UI state and leaves the other UI fields unchanged.
 */
package tr.com.aldalia.radarwash

import kotlinx.coroutines.flow.FlowCollector
import tr.com.aldalia.radarwash.ble.ScannedDevice

internal class ScanResultsCollector(private val model: DeviceViewModel) : FlowCollector<List<ScannedDevice>> {
    /**
     * The sort is stable, so entries with equal likelyCard keep their scan order.
     */
    override suspend fun emit(scanned: List<ScannedDevice>) {
        // Likely cards first.
        model._ui.value = model._ui.value.copy(devices = scanned.sortedByDescending { it.likelyCard })
    }
}
