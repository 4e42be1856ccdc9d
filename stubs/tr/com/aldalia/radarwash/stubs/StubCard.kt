// Stand-in (test class path only): a bench card with its HM-10 BLE bridge, in Robolectric's Bluetooth shadows.
package tr.com.aldalia.radarwash.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow
import tr.com.aldalia.radarwash.ble.BleUltraLink
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.protocol.BleFraming
import tr.com.aldalia.radarwash.protocol.TtoopDecodeResult
import tr.com.aldalia.radarwash.protocol.TtoopDecoder
import tr.com.aldalia.radarwash.protocol.TtoopEncoder
import tr.com.aldalia.radarwash.protocol.TtoopFrame
import tr.com.aldalia.radarwash.protocol.ota.FirmwareVersion

/**
 * STAND-IN CARD — not the product, not a radio. Test class path only (`stubs/`).
 *
 * A bench ULTRANS card with its HM-10 BLE bridge, for running the app under Robolectric, its
 * host here, where no card and no Bluetooth exist. [install] puts it into Robolectric's
 * Bluetooth shadows so the project's own code (BleScanner, BleUltraLink, UltraClient, OtaWire)
 * runs unchanged:
 *  - it advertises as [NAME] (service FFE0, [RSSI] dBm) next to a phone accessory [OTHER_NAME]
 *    that is no card;
 *  - it accepts the GATT connection and offers FFE0/FFE1 with its CCCD; each write on FFE1 is
 *    acknowledged and its bytes go to the card's firmware, which is the project's own DEMO card
 *    ([DemoUltraLink]); its replies come back as FFE1 notifications of at most 20 bytes;
 *  - when the firmware answers `CFG,HW,…,REBOOT` (hardware variant) or `APP,OTA,OK` (bootloader
 *    request 4,14) the card resets: the link drops, and after [BOOT_MS] the card is back as the
 *    same device, in its application or in its bootloader ([StubBootloader]);
 *  - the bootloader takes a direct master update and then jumps to the new application over the
 *    same link (the BLE module is not reset by that jump), which from then on reports the
 *    flashed version in its `ULTRANS,FW` line;
 *  - [dropLink] loses the link as a card going out of range would.
 * A connection attempt while the card is resetting waits until it is up again, as a pending
 * direct connect does. Delays run on Robolectric's main-looper clock.
 */
object StubCard {
    const val NAME = "ULTRANS-9901"
    const val MAC = "00:1B:35:99:01:01"
    const val RSSI = -67
    /** A device nearby that is no card; it is heard louder than the card. */
    const val OTHER_NAME = "Galaxy Buds2"
    const val OTHER_MAC = "F4:7D:EF:12:34:56"
    const val OTHER_RSSI = -52

    /** The last reply leaves the card this long before it resets. */
    const val RESET_AFTER_MS = 200L
    /** From reset until the card (application or bootloader) accepts a connection again. */
    const val BOOT_MS = 1_000L
    /** From ACTIVATE/CANCEL in the bootloader until the application runs. */
    const val JUMP_MS = 300L

    private var card: Card? = null

    /**
     * Bluetooth on, location on, the nearby-devices permissions granted (the user allowed them),
     * a fresh card (EEPROM at its defaults) powered in its application, advertising with
     * [OTHER_NAME].
     */
    fun install(app: Application) {
        card?.scope?.cancel()
        DemoUltraLink.resetEeprom()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val adapter = (app.getSystemService(Application.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setName(NAME)
        val other = adapter.getRemoteDevice(OTHER_MAC)
        shadowOf(other).setName(OTHER_NAME)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(advertisement(device, NAME, RSSI, hm10 = true))
        scanner.addScanResult(advertisement(other, OTHER_NAME, OTHER_RSSI, hm10 = false))
        card = Card().also { c -> shadowOf(device).setGattConnectionInterceptor { c.accept(it) } }
    }

    /** Loses the link now (status 8, supervision timeout); the card stays up. */
    fun dropLink() { card?.drop(status = 8) }

    /** TTOOP commands the card's firmware has received since [install]. */
    val commands: Int get() = card?.commands ?: 0

    /** Is a central connected to the card right now? */
    val linked: Boolean get() = card?.gatt != null

    /** Advertising data: flags, 16-bit service FFE0 (HM-10 only), complete local name. */
    private fun advertisement(device: BluetoothDevice, name: String, rssi: Int, hm10: Boolean): ScanResult {
        val n = name.encodeToByteArray()
        val uuid = if (hm10) byteArrayOf(3, 0x03, 0xE0.toByte(), 0xFF.toByte()) else ByteArray(0)
        val bytes = byteArrayOf(2, 0x01, 0x06) + uuid + byteArrayOf((n.size + 1).toByte(), 0x09) + n
        return ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0L)
    }

    private enum class Mode { OFF, APP, BOOTLOADER }

    /** The card: its power/boot state, its one BLE link and what runs on its MCU. */
    internal class Card {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private val handler = Handler(Looper.getMainLooper())
        private var mode = Mode.APP
        var gatt: BluetoothGatt? = null
            private set
        var commands = 0
            private set
        private var peer: Peer? = null
        private var notifying = false
        /** Connection attempts made while the card was resetting. */
        private val pending = mutableListOf<Pair<BluetoothGatt, Peer>>()

        private var appJob: Job? = null
        private var appInbox: Channel<ByteArray>? = null
        private var bootloader: StubBootloader? = null
        /** Version flashed by the bootloader; null while the DEMO firmware's own runs. */
        private var flashed: String? = null

        init { startApp() }

        fun accept(g: BluetoothGatt) {
            val sh = Shadow.extract<ShadowBluetoothGatt>(g)
            val service = BluetoothGattService(BleUltraLink.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val ch = BluetoothGattCharacteristic(
                BleUltraLink.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            ch.addDescriptor(BluetoothGattDescriptor(BleUltraLink.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(ch)
            sh.addDiscoverableService(service)
            sh.allowCharacteristicNotification(ch)
            sh.setRssi(RSSI)
            val p = Peer(sh.gattCallback, ch)
            sh.setGattCallback(p)
            handler.post { connect(g, p) }
        }

        private fun connect(g: BluetoothGatt, p: Peer) {
            val sh = Shadow.extract<ShadowBluetoothGatt>(g)
            if (sh.isClosed) return
            if (mode == Mode.OFF) { pending += g to p; return }
            // HM-10 serves one central: a new one takes the place of the old.
            if (gatt != null) drop(status = 19)
            gatt = g; peer = p; notifying = false
            sh.notifyConnection(MAC)
        }

        fun drop(status: Int) {
            val g = gatt ?: return
            val p = peer
            gatt = null; peer = null; notifying = false
            val sh = Shadow.extract<ShadowBluetoothGatt>(g)
            // Writes on a lost link are refused from now on, as the stack refuses them.
            sh.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED)
            if (!sh.isClosed) p?.app?.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED)
        }

        /** Bytes written on FFE1 reach the MCU over the bridge's UART. */
        private fun received(bytes: ByteArray) = handler.post {
            when (mode) {
                Mode.APP -> {
                    commands += bytes.count { it == TtoopFrame.START.code.toByte() }
                    appInbox?.trySend(bytes)
                }
                Mode.BOOTLOADER -> bootloader?.feed(bytes)
                Mode.OFF -> Unit
            }
        }

        /** MCU output leaves as notifications of at most 20 bytes, once the CCCD is on. */
        fun notify(bytes: ByteArray) {
            val g = gatt ?: return
            val p = peer ?: return
            if (!notifying) return
            for (chunk in BleFraming.chunk(bytes)) p.app.onCharacteristicChanged(g, p.ch, chunk)
        }

        private fun startApp() {
            mode = Mode.APP
            bootloader = null
            val demo = DemoUltraLink()
            val inbox = Channel<ByteArray>(Channel.UNLIMITED)
            appInbox = inbox
            appJob = scope.launch {
                launch { demo.incoming.collect { onAppOutput(it) } }
                for (b in inbox) demo.write(b)
            }
        }

        private fun onAppOutput(bytes: ByteArray) {
            val frame = TtoopDecoder().feedAll(bytes).filterIsInstance<TtoopDecodeResult.Ok>().firstOrNull()?.frame
            val f = frame?.fields?.drop(2).orEmpty()
            val version = flashed
            if (frame != null && version != null && f.size >= 3 && f[0] == "ULTRANS" && f[1] == "FW") {
                notify(TtoopEncoder.encode(TtoopFrame(frame.cmd, frame.fields.toMutableList().also { it[4] = version })))
            } else {
                notify(bytes)
            }
            when {
                f.size >= 4 && f[0] == "CFG" && f[1] == "HW" && f[3] == "REBOOT" -> reset(into = Mode.APP)
                f == listOf("APP", "OTA", "OK") -> reset(into = Mode.BOOTLOADER)
            }
        }

        /** MCU and BLE module reset: the link drops, the card is back after [BOOT_MS]. */
        private fun reset(into: Mode) {
            handler.postDelayed({
                mode = Mode.OFF
                appJob?.cancel(); appJob = null; appInbox = null; bootloader = null
                drop(status = 8)
                handler.postDelayed({ boot(into) }, BOOT_MS)
            }, RESET_AFTER_MS)
        }

        private fun boot(into: Mode) {
            if (into == Mode.APP) startApp() else {
                mode = Mode.BOOTLOADER
                bootloader = StubBootloader(
                    appVersion = flashed?.let { FirmwareVersion.parse(it) } ?: 0L,
                    send = ::notify,
                    jumpToApp = { version -> handler.postDelayed({
                        if (version != null) flashed = FirmwareVersion.format(version)
                        startApp()
                    }, JUMP_MS) },
                )
            }
            val waiting = pending.toList()
            pending.clear()
            waiting.forEach { (g, p) -> connect(g, p) }
        }

        /** Sits between Robolectric's GATT shadow and the app's callback, as the card's radio. */
        inner class Peer(val app: BluetoothGattCallback, val ch: BluetoothGattCharacteristic) : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null; peer = null; notifying = false
                }
                app.onConnectionStateChange(g, status, newState)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                @Suppress("DEPRECATION")
                if (g == gatt && d.uuid == BleUltraLink.CCCD_UUID) {
                    notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                }
                app.onDescriptorWrite(g, d, status)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                val bytes = c.value?.copyOf()
                app.onCharacteristicWrite(g, c, status)
                if (g == gatt && bytes != null) received(bytes)
            }

            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        }
    }
}
