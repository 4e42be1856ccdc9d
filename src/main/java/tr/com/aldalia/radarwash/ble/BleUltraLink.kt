/*
 * Connects to a BLE peripheral over GATT, finds one characteristic, turns on its notifications and
 * then uses that single characteristic both to send and to receive bytes. connect() must run
 * first: it resets the completion signals, starts the GATT connection and suspends while the
 * callback object completes them in turn (connected, services found, CCCD written). write() is
 * serialised by a mutex and waits for onCharacteristicWrite through a fresh writeAck. Notification
 * payloads flow out through incoming, while disconnected and rssi expose link state set from the
 * callback. close() sets closing so that the disconnect it causes is not reported as unexpected.
 */
package tr.com.aldalia.radarwash.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tr.com.aldalia.radarwash.BuildConfig
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink

/**
 * HM-10 uyumlu BLE köprüsü (FFE0/FFE1) üzerinden çalışan [UltraLink].
 */
class BleUltraLink(
    private val context: Context,
    private val device: BluetoothDevice,
) : UltraLink {

    /**
     * Only starts the read; the value arrives later in onReadRemoteRssi and lands in rssi. It does
     * nothing while gatt is null, that is before connect() or after close(), and any exception
     * from the stack is swallowed.
     */
    fun pollRssi() { try { gatt?.readRemoteRssi() } catch (_: Throwable) {} }

    /**
     * Set by connect() and cleared by close(); rxTx is filled by onServicesDiscovered and is the
     * only characteristic this class reads or writes.
     */
    private var gatt: BluetoothGatt? = null
    private var rxTx: BluetoothGattCharacteristic? = null

    /**
     * The binder callback emits with tryEmit, which never suspends. With 256 extra slots and
     * DROP_OLDEST, a slow collector loses the oldest chunks instead of blocking the callback.
     * Chunks that arrive while there is no collector are not kept.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val incoming: Flow<ByteArray> = _incoming.asSharedFlow()

    /** Beklenmedik bir bağlantı kopmasında true olur. */
    private val _disconnected = MutableStateFlow(false)
    val disconnected: StateFlow<Boolean> = _disconnected.asStateFlow()

    /** Son başarılı RSSI okuması (dBm); henüz okunmadıysa null. */
    private val _rssi = MutableStateFlow<Int?>(null)
    val rssi: StateFlow<Int?> = _rssi.asStateFlow()
    /**
     * True only between close() and the next connect(); it lets the disconnect callback tell a
     * requested disconnect from a dropped link.
     */
    private var closing = false
    /**
     * Falls back to the address when the name is null or reading it throws, such as on a missing
     * Bluetooth permission.
     */
    val name: String get() = runCatching { device.name }.getOrNull() ?: device.address
    val address: String get() = device.address

    val deviceRef: BluetoothDevice get() = device

    /**
     * Keeps one write in flight at a time, so each writeAck belongs to a single write.
     */
    private val writeMutex = Mutex()

    // connect() bağlantı deferred'larını, write() ise writeAck'i her seferinde yeniden üretir.
    private var connected = CompletableDeferred<Unit>()
    private var servicesReady = CompletableDeferred<Unit>()
    private var notifyReady = CompletableDeferred<Unit>()
    private var writeAck = CompletableDeferred<Unit>()

    suspend fun connect(timeoutMs: Long = CONNECT_TIMEOUT_MS) {
        // Resetting all three deferreds lets the same instance reconnect; the previous ones may
        // already be completed or failed from an earlier session.
        closing = false
        _disconnected.value = false
        connected = CompletableDeferred()
        servicesReady = CompletableDeferred()
        notifyReady = CompletableDeferred()

        // The deferreds already exist at this point, so callbacks that fire on a binder thread
        // before the await below starts are not lost.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // One timeout covers connection, discovery and the CCCD write together, 8000 ms by
        // default. It ends as a plain error, not as a cancellation the caller would pass on.
        withTimeoutOrNull(timeoutMs) {
            connected.await()
            servicesReady.await()
            // servicesReady completes only after rxTx is set, so these checks fail only if close()
            // cleared the fields in the meantime.
            val g = requireNotNull(gatt)
            val ch = requireNotNull(rxTx)
            // Enables local delivery of notifications; the peripheral starts sending only after
            // the CCCD write below succeeds and onDescriptorWrite completes notifyReady.
            g.setCharacteristicNotification(ch, true)
            val cccd = ch.getDescriptor(CCCD_UUID)
                ?: error("CCCD tanımlayıcısı yok — bu HM-10 değil")
            // If this write cannot be queued, the failure is only logged, so connect() then ends
            // at the timeout rather than with an immediate error.
            writeDescriptorCompat(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            notifyReady.await()
        } ?: error("BLE bağlantısı $timeoutMs ms içinde kurulamadı")
        // İlk RSSI okumasını başlat
        pollRssi()
    }

    /**
     * Yazmayı yanıtsız (WRITE_TYPE_NO_RESPONSE) olarak kuyruğa alır ve onCharacteristicWrite
     * onayını en fazla [WRITE_TIMEOUT_MS] bekler. Onay gelmezse ya da bekleme hatayla
     * biterse yazma yine tamamlanmış sayılır.
     */
    override suspend fun write(bytes: ByteArray) {
        writeMutex.withLock {
            val g = requireNotNull(gatt) { "connect() çağrılmadı" }
            val ch = requireNotNull(rxTx) { "HM-10 karakteristiği yok" }
            // Replaced before the write is issued, so the ack callback completes the deferred of
            // this write.
            writeAck = CompletableDeferred()
            // On API 33 and later the call returns a status code. Older versions take the value
            // through the characteristic object and return a Boolean.
            val issued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    ch.value = bytes
                    g.writeCharacteristic(ch)
                }
            }
            if (!issued) error("BLE yazma kuyruğa alınamadı")
            trace("TX", bytes)
            // Catches the timeout and the disconnect error alike, so write() throws only from the
            // null checks and the queueing check above.
            runCatching { withTimeout(WRITE_TIMEOUT_MS) { writeAck.await() } }
        }
    }

    private fun trace(dir: String, bytes: ByteArray) {
        // Nothing is formatted or logged unless the DEV_HOOKS build flag is true.
        if (!BuildConfig.DEV_HOOKS) return
        if (dir == "TX") {
            // Outgoing bytes are logged only through TraceMask.maskTx, never as hex.
            Log.i(TAG, "TX ${bytes.size}B \"${TraceMask.maskTx(bytes)}\"")
            return
        }
        val hex = bytes.joinToString(" ") { "%02X".format(it) }
        // Printable bytes 0x20..0x7E are kept and every other byte shows as '.', e.g. bytes 41 0D
        // log as [41 0D] "A.".
        val ascii = bytes.map { if (it in 0x20..0x7E) it.toInt().toChar() else '.' }
            .joinToString("")
        Log.i(TAG, "$dir ${bytes.size}B [$hex] \"$ascii\"")
    }

    fun close() {
        // Set before disconnecting so the STATE_DISCONNECTED callback leaves disconnected false.
        closing = true
        // Each call is wrapped separately, so a throwing disconnect() still lets close() release
        // the client and clear both fields.
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        rxTx = null
    }

    private val callback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connected.complete(Unit)
                    // Discovery starts straight from the callback. servicesReady is later
                    // completed by onServicesDiscovered, or failed by discoverServicesCompat.
                    discoverServicesCompat(g)
                }
                // Fails every still-pending deferred with the same error, so connect() and write()
                // stop waiting instead of running into their timeouts.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (!closing) {
                        Log.w(TAG, "bağlantı koptu (status=$status)")
                        _disconnected.value = true
                    }
                    val err = IllegalStateException("BLE bağlantısı koptu (status=$status)")
                    if (!connected.isCompleted) connected.completeExceptionally(err)
                    if (!servicesReady.isCompleted) servicesReady.completeExceptionally(err)
                    if (!notifyReady.isCompleted) notifyReady.completeExceptionally(err)
                    if (!writeAck.isCompleted) writeAck.completeExceptionally(err)
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // The status is only logged; the lookup below runs even after a failed discovery and
            // decides the outcome.
            Log.i(TAG, "servisler bulundu status=$status, adet=${g.services.size}")
            val ch = g.getService(SERVICE_UUID)
                ?.getCharacteristic(CHARACTERISTIC_UUID)
            if (ch == null) {
                servicesReady.completeExceptionally(
                    IllegalStateException(
                        "HM-10 servisi bulunamadı ($SERVICE_UUID/$CHARACTERISTIC_UUID). " +
                                "Bağlanılan cihaz ULTRANS kartı olmayabilir.",
                    ),
                )
                return
            }
            // rxTx must be set before servicesReady completes, because connect() reads it right
            // after that await.
            rxTx = ch
            servicesReady.complete(Unit)
        }

        @Deprecated("API 33 öncesi imza — yeni imza aşağıda")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Called on versions before API 33; the payload is read from the characteristic
            // object.
            c.value?.let { trace("RX", it); _incoming.tryEmit(it) }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // API 33 and later callback; the payload comes as a parameter.
            trace("RX", value); _incoming.tryEmit(value)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the CCCD write is acted on; other descriptor writes are ignored.
            if (d.uuid == CCCD_UUID) {
                Log.i(TAG, "CCCD yazıldı status=$status (0=OK)")
                if (status == BluetoothGatt.GATT_SUCCESS) notifyReady.complete(Unit)
                else notifyReady.completeExceptionally(
                    IllegalStateException("Notification açılamadı (status=$status)"),
                )
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // A failure status is only logged. The ack still completes, so write() does not treat
            // it as an error.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "yazma onayı status=$status (≠0: kart ULAŞMADI)")
            }
            if (!writeAck.isCompleted) writeAck.complete(Unit)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            // A failed read leaves the last good value in place.
            if (status == BluetoothGatt.GATT_SUCCESS) _rssi.value = rssi
        }
    }

    /**
     * GATT önbelleğini temizleyip servisleri keşfeder.
     *
     * refresh() yayımlanmış SDK'da olmayan gizli bir API'dir; reflection başarısız
     * olursa normal keşifle devam edilir.
     */
    private fun discoverServicesCompat(g: BluetoothGatt) {
        refreshDeviceCache(g)
        // If discovery cannot start, servicesReady fails at once and connect() ends with this
        // error.
        if (!g.discoverServices()) {
            servicesReady.completeExceptionally(IllegalStateException("discoverServices() başarısız"))
        }
    }

    private fun refreshDeviceCache(g: BluetoothGatt) {
        val ok = try {
            // ok is null when the method is missing, throws or returns a non-Boolean; discovery
            // goes on in every case.
            BluetoothGatt::class.java.getMethod("refresh").invoke(g) as? Boolean
        } catch (t: Throwable) {
            null
        }
        Log.i(TAG, "GATT önbelleği temizlendi=$ok")
    }

    private fun writeDescriptorCompat(
        g: BluetoothGatt,
        d: BluetoothGattDescriptor,
        value: ByteArray,
    ) {
        // Only reports whether the write was queued; the outcome arrives later in
        // onDescriptorWrite.
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                d.value = value
                g.writeDescriptor(d)
            }
        }
        if (!ok) Log.w(TAG, "CCCD yazma kuyruğa alınamadı")
    }

    companion object {
        private const val TAG = "BleUltraLink"
        /** Bağlantı kurma süresi (ms). */
        const val CONNECT_TIMEOUT_MS = 8000L
        /** Yazma onayı için üst sınır (ms); onay gelirse hemen ilerlenir. */
        const val WRITE_TIMEOUT_MS = 3000L

        /** HM-10 seri köprüsünün servisi, karakteristiği ve CCCD tanımlayıcısı. */
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
