/*
 * Writes every session state the client emits into the model's session flow, overwriting the
 * previous value.
 */
package tr.com.aldalia.radarwash

import kotlinx.coroutines.flow.FlowCollector
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient

/** Session state'i model'in session akışına bas. */
internal class SessionCollector(private val model: DeviceViewModel) : FlowCollector<UltraClient.SessionState> {
    override suspend fun emit(state: UltraClient.SessionState) { model._sessionFlow.value = state }
}
