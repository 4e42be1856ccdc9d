/*
 * Function value that selects a scanned device's mac, typed as Any.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.ble.ScannedDevice

internal val DeviceMacSelector: (ScannedDevice) -> Any =
    ScannedDevice::mac
