/*
 * Re-reads gates by handing the client to the model's readGates.
 */
package tr.com.aldalia.radarwash

import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient

internal suspend fun refreshGates(model: DeviceViewModel, client: UltraClient) {
    model.readGates(client)
}
