/*
 * Feeds session states to the model; because it returns Nothing, it ends only by throwing.
 */
package tr.com.aldalia.radarwash

import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient

internal suspend fun watchSession(client: UltraClient, model: DeviceViewModel): Nothing =
    client.session.collect(SessionCollector(model))
