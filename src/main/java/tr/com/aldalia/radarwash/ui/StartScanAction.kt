/*
 * Callable that starts a scan on the model unless the state it was built with already shows
 * scanning.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel

internal class StartScanAction(
    private val state: DeviceViewModel.UiState,
    private val model: DeviceViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!state.scanning) model.startScan()
    }
}
