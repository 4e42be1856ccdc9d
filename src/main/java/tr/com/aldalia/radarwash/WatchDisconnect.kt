/*
 * Routes the link's disconnect signals to DisconnectCollector; because it returns Nothing, it ends
 * only by throwing.
 */
package tr.com.aldalia.radarwash

import tr.com.aldalia.radarwash.ble.BleUltraLink

internal suspend fun watchDisconnect(link: BleUltraLink, model: DeviceViewModel): Nothing =
    link.disconnected.collect(DisconnectCollector(model))
