package tr.com.aldalia.radarwash

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.ble.BleScanner
import tr.com.aldalia.radarwash.ble.BleUltraLink
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink
import tr.com.aldalia.radarwash.rec.FieldRecorder

class DeviceViewModel(app: Application) : AndroidViewModel(app) {

    enum class Conn { OFF, DEMO, BLE }

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        // Kotlin runs initializers in declaration order, so when this call runs only _ui and ui
        // are set; every property declared below is still unassigned.
        checkAppUpdate()
    }

    /** Periyodik okuma işi */
    private var pollJob: Job? = null
    private var pollTick = 0L        // yoklama tur sayacı

    /** Bağlı varken aktif bağlantı istemcisi (connect sonrası oluşur) */
    private var client: UltraClient? = null

    /** DEMO modunda kullanılan sahte kanal; gerçek cihazda null. */
    private var demoLink: DemoUltraLink? = null

    /** BLE bağlantısı varken asıl bağlantı nesnesi (disconnect sırasında kapatılmalı) */
    private var link: BleUltraLink? = null

    /** Beklenen bir kopma olup olmadığı; farklı iş parçacıklarından erişilir. */
    @Volatile private var expectDisconnect = false

    /** Devam eden işlemin iptali istendi mi? Farklı iş parçacıklarından erişilir. */
    @Volatile private var cancelRequested = false

    /** Aktif BLE tarama işi */
    private var scanJob: Job? = null

    /** Firmware yükleme ekranının durumu; ana [_ui]'dan ayrı (o çok alanlı). */
    private val _fw = MutableStateFlow(FirmwareState())
    val fw: StateFlow<FirmwareState> = _fw.asStateFlow()

    /** Aktif istemcinin oturum durumu. */
    private val _sessionFlow = MutableStateFlow(UltraClient.SessionState())
    val session: StateFlow<UltraClient.SessionState> get() = _sessionFlow

    /** Sensör başına son değişim zamanı (ms). */
    private val lastChangeAt = HashMap<Int, Long>()

    /** Sensör başına son okunan mesafe. */
    private val lastDistance = HashMap<Int, Int>()

    private val scanner = BleScanner(app)

    private val recorder = FieldRecorder(File(app.filesDir, "rec"))

    // ───── bağlantı ─────

    fun startScan() {
        // A second call while a scan is running is ignored, so only one collector ever writes the
        // scanned list.
        if (_ui.value.scanning) return
        _ui.value = _ui.value.copy(scanning = true, error = null)
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            try {
                scanner.scan()
                    .collect { list ->
                        _ui.value = _ui.value.copy(scanned = list)
                    }
            } catch (c: CancellationException) {
                // The catch-all below must not handle cancellation, so stopScan cancelling the job
                // does not show up as a scan error.
                throw c      // iptali yut etme — yapılandırılmış eş yordam iptalini korur
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(
                    scanning = false,
                    error = "Tarama başlatılamadı: ${e.message}"
                )
            }
        }
    }

    fun stopScan() {
        scanJob?.cancel(); scanJob = null
        _ui.value = _ui.value.copy(scanning = false)
    }

    /** Gerçek donanım gelene kadar sahte katmanla ekranı uçtan uca dene */
    fun connectDemo() {
        stopScan()
        val dl = DemoUltraLink().also { demoLink = it }
        attach(dl.name, Conn.DEMO, dl)
    }

    fun connect(device: BluetoothDevice, name: String) {
        stopScan()
        _ui.value = _ui.value.copy(connecting = true, error = null)
        viewModelScope.launch {
            val l = BleUltraLink(getApplication(), device)
            try {
                l.connect()
                // The link is stored only after connect succeeds, so disconnect closes a link only
                // if it finished connecting.
                link = l
                watchDisconnect(l)
                attach(name, Conn.BLE, l)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // yarım kalan bağlantı açık kaynak sızdırmasın
                runCatching { l.close() }
                _ui.value = _ui.value.copy(connecting = false, error =
                    "Bağlanamadı: ${e.message ?: "bilinmeyen hata"} — kart başka bir cihaza bağlı olabilir (HM-10 tek bağlantı): diğer telefonun/tabletin Bluetooth'unu kapatıp yeniden deneyin")
            }
        }
    }

    private fun attach(name: String, kind: Conn, ultraLink: UltraLink) {
        // Both demo and BLE connects pass through here, and the previous client is closed before
        // being replaced.
        client?.close()
        // her komut/yanıt çifti saha kaydına yazılır
        val c = UltraClient(ultraLink, viewModelScope)
        c.setTrace { cmd, resp -> recorder.record(cmd, resp) }
        client = c
        _ui.value = _ui.value.copy(conn = kind, deviceName = name, connecting = false, scanning = false)
        viewModelScope.launch {
            c.session.collect { s ->
                _sessionFlow.value = s
            }
        }
        log(
            if (kind == Conn.DEMO) "DEMO kartı bağlandı — gerçek donanım yok"
            else "Bağlandı: $name"
        )
        // ilk yakalamayı hemen al; sonra periyodik döngü
        refreshAll()
        // refreshAll runs first, so the screen has values before the first poll interval of
        // POLL_MS passes.
        startPolling()
    }

    /** BLE bağlantısı düşerse arayüzü bağlantısız duruma getir. */
    private fun watchDisconnect(l: BleUltraLink) {
        viewModelScope.launch {
            // Every emission of linkDropped resets the connection state, not just the first one.
            l.linkDropped.collect { onLinkLost("Bağlantı düştü — bağlantı kapatıldı, karta yeniden bağlanabilirsiniz") }
        }
    }

    private fun onLinkLost(why: String) {
        client?.onDisconnected()
        stopPolling()
        // Per-sensor history is cleared so values from before the drop do not carry over into the
        // next connection.
        lastChangeAt.clear()
        lastDistance.clear()
        // Bağlantı durumu ve canlı değerler sıfırlanır, sebep kullanıcıya gösterilir
        _ui.value = _ui.value.copy(
            conn = Conn.OFF,
            pedalLocked = null,
            battery = null,
            vehicleState = null,
            carAlarm = null,
            temps = (1..4).map { RadarSlot(it, false) },
            links = emptyMap(),
            mcuVoltage = null,
            mcuCurrent = null,
            gates = (0..1).map { GateSlot(it) },
            mcuPower = null,
            mcuTemp = null,
            mcuEnergyAh = null,
            error = why
        )
        log(why)
    }

    fun disconnect() {
        stopPolling()
        // oturumu kapatmayı dene; hata olursa yok say
        viewModelScope.launch { runCatching { client?.logout() } }
        client?.close(); client = null
        link?.close(); link = null
        demoLink = null
        recorder.stop()
        // A fresh UiState also clears the scanned list and any earlier error.
        _ui.value = UiState(info = "Bağlantı kapatıldı")
        // This is volatile because an operation running on another thread reads it.
        cancelRequested = true     // devam eden işlem varsa iptal edilsin
        // firmware ekranındaki durum da bağlantıyla birlikte sıfırlansın
        _fw.value = _fw.value.copy(phase = null, busy = false, done = false)
    }

    companion object {
        const val APP_BOOT_DELAY_MS = 2_000L
        const val BL_BOOT_DELAY_MS = 3_000L
        const val DEMO_REBOOT_DELAY_MS = 1_500L
        /**
         * These counts are in poll ticks. With POLL_MS at 1,000, TEST_MODE_EVERY_POLLS of 5 means
         * every 5 s, and a gate value of 1 means every tick.
         */
        const val GATE_EVERY_POLLS = 1L
        /**
         * 64 × 1024 = 65,536 bytes.
         */
        const val MAX_MANIFEST_BYTES = 64 * 1024L
        const val MIN_GAP_MS = 50L
        const val POLL_MS = 1_000L
        const val PULSE_MS = 2_000L
        const val TEST_MODE_EVERY_POLLS = 5L
        const val TREND_WINDOW_MS = 60_000L
    }
}
