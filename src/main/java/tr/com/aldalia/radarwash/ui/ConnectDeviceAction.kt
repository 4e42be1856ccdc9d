/*
 * Callable that, when invoked, asks the model to connect to the scanned device's underlying
 * device, passing its name.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.ble.ScannedDevice

internal class ConnectDeviceAction(
    private val model: DeviceViewModel,
    private val device: ScannedDevice,
) : () -> Unit {
    override fun invoke() = model.connect(device.device, device.name)
}
