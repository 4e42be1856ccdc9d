package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel

/** Kapı genişliği satırı: okuma varsa ölçüler, yoksa kapının notu ya da "—". */
internal class GateWidthLabel : (DeviceViewModel.GateSlot) -> CharSequence {
    /**
     * Returns String, which meets the CharSequence type; with no reading, a missing note falls
     * back to a dash.
     */
    override fun invoke(s: DeviceViewModel.GateSlot): String {
            val r = s.reading
            return if (r != null) {
                "Kapı ${s.name}=${r.widthCm} cm (çerçeve ${r.widthFrameCm}, radar ${r.radars})"
            } else {
                "Kapı ${s.name}=${s.note ?: "—"}"
            }
    }
}
