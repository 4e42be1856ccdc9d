package tr.com.aldalia.radarwash

import tr.com.aldalia.radarwash.protocol.ota.OtaProgress

/** OTA ilerlemesini firmware state'ine yazar. */
internal class FirmwareProgressHandler(private val model: DeviceViewModel) : (OtaProgress) -> Unit {
    override fun invoke(p: OtaProgress) {
        // Copies the current state so only progress changes and other firmware fields stay.
        model._fw.value = model._fw.value.copy(progress = p)
    }
}
