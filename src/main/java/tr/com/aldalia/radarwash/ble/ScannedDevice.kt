package tr.com.aldalia.radarwash.ble

import android.bluetooth.BluetoothDevice

/** Taramada görünen bir cihaz. Yalnız adı olan cihazlar tutulur. */
data class ScannedDevice(
    val device: BluetoothDevice,
    val name: String,
    val rssi: Int,
) {
    val mac: String get() = device.address

    /**
     * Kart göstergesi: ad, bilinen BLE UART kartı öneklerinden biriyle mi başlıyor?
     */
    val likelyCard: Boolean
        get() {
            val n = name.trim().uppercase()
            return n.startsWith("ULTRANS") || n.startsWith("UL-MASTER") ||
                n.startsWith("UL-SLAVE") || n.startsWith("HMSOFT") ||
                n.startsWith("BT05") || n.startsWith("AT-09") || n.startsWith("MLT")
        }

    /** Addan çıkarılan rol: `MASTER` / `SLAVE\d` / null. */
    val roleHint: String?
        get() {
            val n = name.trim().uppercase()
            // The name is trimmed and uppercased first, so " ul-slave2" gives "SLAVE2". Slave
            // names are checked before master names.
            SLAVE_NAME.find(n)?.let { return "SLAVE${it.groupValues[1]}" }
            if (n.startsWith("UL-MASTER") || n.startsWith("ULTRANS-MASTER")) return "MASTER"
            return null
        }

    private companion object {
        /**
         * Only slaves 1–4 match; the word boundary rejects names like UL-SLAVE12 or UL-SLAVE1A.
         */
        val SLAVE_NAME = Regex("""^(?:UL|ULTRANS)-SLAVE([1-4])\b""")
    }
}
