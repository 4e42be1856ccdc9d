/*
 * Reacts to each disconnect signal from a Boolean flow, reporting a lost link to the model unless
 * the model marked the disconnect as expected.
 */
package tr.com.aldalia.radarwash

import kotlinx.coroutines.flow.FlowCollector

/** Beklenmeyen bağlantı kopmasını model'e bildirir. */
internal class DisconnectCollector(private val model: DeviceViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(gone: Boolean) {
        // False emissions change nothing.
        if (!gone) return
        if (model.expectDisconnect) {
            // Beklenen disconnect: bayrağı sıfırla, bildirme.
            model.expectDisconnect = false
        } else {
            model.onLinkLost("Bağlantı koptu — PIN oturumu kapatıldı (FW R5)")
        }
    }
}
