/*
 * Drives one controller board over a BLE or demo link for the screen: scanning, connecting,
 * periodic polling, commands, layout and parameter edits, field recording, the app update check
 * and firmware upload. Two state flows carry results out. ui holds the device pane and fw the
 * upload pane, and every action updates them by copying the current value. A connection comes from
 * connect or connectDemo, and attach wraps it in a single UltraClient, reads it once with
 * refreshAll and then starts the one-second poll loop. Firmware upload stops polling so its
 * commands do not interleave with poll traffic. Board reboots and the bootloader switch close the
 * link on purpose: they raise expectDisconnect first, then reconnect to the same device after a
 * fixed wait.
 */
package tr.com.aldalia.radarwash

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.ble.BleScanner
import tr.com.aldalia.radarwash.ble.BleUltraLink
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.ble.ScannedDevice
import tr.com.aldalia.radarwash.net.HttpUrlGetter
import tr.com.aldalia.radarwash.protocol.ota.AppRelease
import tr.com.aldalia.radarwash.protocol.ota.FirmwareDownloader
import tr.com.aldalia.radarwash.protocol.ota.FirmwareFetch
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.FirmwareRelease
import tr.com.aldalia.radarwash.protocol.ota.FirmwareVersion
import tr.com.aldalia.radarwash.protocol.ota.HttpStatusException
import tr.com.aldalia.radarwash.protocol.ota.OtaDirectClient
import tr.com.aldalia.radarwash.protocol.ota.OtaOutcome
import tr.com.aldalia.radarwash.protocol.ota.OtaPolicy
import tr.com.aldalia.radarwash.protocol.ota.OtaProgress
import tr.com.aldalia.radarwash.protocol.ota.OtaRelayClient
import tr.com.aldalia.radarwash.protocol.ota.OtaStage
import tr.com.aldalia.radarwash.protocol.ultrans.ParamCatalog
import tr.com.aldalia.radarwash.protocol.ultrans.SahaLogic
import tr.com.aldalia.radarwash.protocol.ultrans.UltraAuthRequiredException
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCommand
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals
import tr.com.aldalia.radarwash.protocol.ultrans.YerlesimLogic
import tr.com.aldalia.radarwash.rec.FieldRecorder

/**
 * Extends AndroidViewModel so the Application is available.
 * Every device action silently does nothing while client is null.
 */
class DeviceViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every writer in this class copies the current value, so a write changes only the fields it
     * names and keeps the rest.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        // The app update check starts as soon as the view model exists, before any device is
        // connected. It needs no client and fills only UiState.update.
        checkAppUpdate()
    }

    /** Periyodik okuma işi */
    private var pollJob: Job? = null
    /**
     * startPolling resets this to 0. pollOnce uses the value before incrementing, so the first
     * round is tick 0 and runs both the test-mode read and the gate read.
     */
    private var pollTick = 0L        // yoklama tur sayacı

    /** Bağlı varken aktif bağlantı istemcisi (connect sonrası oluşur) */
    private var client: UltraClient? = null

    /** DEMO modunda kullanılan sahte kanal; gerçek cihazda null. */
    private var demoLink: DemoUltraLink? = null

    /** BLE bağlantısı varken asıl bağlantı nesnesi (disconnect sırasında kapatılmalı) */
    // Gerçek bağlantı (demo değil).
    private var link: BleUltraLink? = null

    /** Beklenen bir kopma olup olmadığı; farklı iş parçacıklarından erişilir. */
    // Kartın yeniden başlatılması gibi beklenen kopuşlarda true olur.
    @Volatile internal var expectDisconnect = false

    /** Devam eden işlemin iptali istendi mi? Farklı iş parçacıklarından erişilir. */
    @Volatile internal var cancelRequested = false

    /** Aktif BLE tarama işi */
    private var scanJob: Job? = null

    /** Firmware yükleme ekranının durumu; ana [_ui]'dan ayrı (o çok alanlı). */
    internal val _fw = MutableStateFlow(FirmwareState())
    /**
     * Read-only view for the upload pane. It is written by selectPackage, fetchLatest, setTarget,
     * cancelUpdate, startUpdate and disconnect.
     */
    val fw: StateFlow<FirmwareState> = _fw.asStateFlow()

    /** Aktif istemcinin oturum durumu. */
    internal val _sessionFlow = MutableStateFlow(UltraClient.SessionState())
    val session: StateFlow<UltraClient.SessionState> get() = _sessionFlow

    /** Sensör başına son değişim zamanı (ms). */
    private val lastChangeAt = HashMap<Int, Long>()

    /** Sensör başına son okunan mesafe. */
    private val lastDistance = HashMap<Int, Int?>()

    /**
     * The scanner only produces the device list. Connecting goes through BleUltraLink and not
     * through the scanner.
     */
    private val scanner = BleScanner(app)

    /**
     * Recording files live in a rec folder under the app's private files directory. shareUriOf
     * exposes them through FileProvider.
     */
    private val recorder = FieldRecorder(File(app.filesDir, "rec"))

    // ───── bağlantı ─────

    fun startScan() {
        // A second call while a scan runs is ignored, so only one collector feeds the device list
        // at a time.
        if (_ui.value.scanning) return
        _ui.value = _ui.value.copy(scanning = true, error = null)
        // Any earlier job is cancelled before the new one is stored, so at most one scan job is
        // referenced.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            try {
                scanner.scan()
                    .collect(ScanResultsCollector(this@DeviceViewModel))
            } catch (c: CancellationException) {
                throw c      // iptali yut etme — yapılandırılmış eş yordam iptalini korur
            } catch (e: Exception) {
                // Any other error ends the scan state and shows the message. The job then
                // completes by itself.
                _ui.value = _ui.value.copy(
                    scanning = false,
                    error = "Tarama başlatılamadı: ${e.message}"
                )
            }
        }
    }

    fun stopScan() {
        // Cancelling ends the collect without reaching the error branch, so scanning has to be
        // cleared here.
        scanJob?.cancel(); scanJob = null
        _ui.value = _ui.value.copy(scanning = false)
    }

    /** Gerçek donanım gelene kadar sahte katmanla ekranı uçtan uca dene */
    fun connectDemo() {
        // Stopping the scan first keeps scan results from updating the device list while
        // connected.
        stopScan()
        // demoLink is kept so the upload paths can fall back to it when there is no BLE link.
        val dl = DemoUltraLink().also { demoLink = it }
        attach(dl.name, Conn.DEMO, dl)
    }

    fun connect(device: BluetoothDevice, name: String) {
        stopScan()
        // connecting stays true until attach clears it or the failure branch below does.
        _ui.value = _ui.value.copy(connecting = true, error = null)
        viewModelScope.launch {
            // A fresh link object is made for each attempt. It is stored in link only after
            // connect succeeds, so a failed attempt never replaces the current reference.
            val l = BleUltraLink(getApplication(), device)
            try {
                l.connect()
                link = l
                // A drop the closed old link never reported must not excuse one on this link.
                expectDisconnect = false
                // The watcher starts before attach, so a drop during the first reads after
                // connecting is still reported.
                watchDisconnect(l)
                attach(name, Conn.BLE, l)
            } catch (c: CancellationException) {
                // CancellationException extends IllegalStateException. Without this branch the
                // generic catch would take it and show a cancelled connect as a connection
                // failure.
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
        // Closes any client from an earlier attach before the new one replaces it.
        client?.close()
        // her komut/yanıt çifti saha kaydına yazılır
        val c = UltraClient(ultraLink, viewModelScope)
        c.setTrace { cmd, resp -> recorder.record(cmd, resp) }
        client = c
        // scanning is cleared here too, because connectDemo and connect both stop the scan before
        // attaching.
        _ui.value = _ui.value.copy(conn = kind, linkName = name, connecting = false, scanning = false)
        // Runs in its own coroutine in viewModelScope, so attach returns without waiting for it.
        viewModelScope.launch { watchSession(c, this@DeviceViewModel) }
        log(
            if (kind == Conn.DEMO) "DEMO kartı bağlandı — gerçek donanım yok"
            else "Bağlandı: $name"
        )
        // ilk yakalamayı hemen al; sonra periyodik döngü
        refreshAll()
        // refreshAll only launches its work. Its reads and the first poll round therefore run side
        // by side over the same client.
        startPolling()
    }

    /** BLE bağlantısı düşerse arayüzü bağlantısız duruma getir. */
    private fun watchDisconnect(l: BleUltraLink) {
        viewModelScope.launch {
            // Every drop resets the connection state unless expectDisconnect excuses it.
            watchDisconnect(l, this@DeviceViewModel)
        }
    }

    internal fun onLinkLost(why: String) {
        // The client is told first. Then polling stops and the per-node change history is dropped,
        // so a later connection starts with fresh change ages.
        client?.onDisconnected()
        stopPolling()
        lastChangeAt.clear()
        lastDistance.clear()
        // Bağlantı durumu ve canlı değerler sıfırlanır, sebep kullanıcıya gösterilir
        _ui.value = _ui.value.copy(
            conn = Conn.OFF,
            status = null,
            inputs = null,
            radar = (1..4).map { RadarSlot(it, false) },
            trends = emptyMap(),
            gates = (0..1).map { GateSlot(it) },
            identity = null,
            error = why
        )
        log(why)
    }

    fun disconnect() {
        // Polling stops first so that no round starts on a client that is about to close.
        stopPolling()
        // oturumu kapatmayı dene; hata olursa yok say
        viewModelScope.launch { runCatching { client?.logout() } }
        client?.close(); client = null
        link?.close(); link = null
        demoLink = null
        recorder.stop()
        // This replaces the whole state rather than copying it. The log, banner, params, update
        // result and recording fields all return to their defaults.
        _ui.value = UiState(notice = "Bağlantı kapatıldı")
        cancelRequested = true     // devam eden işlem varsa iptal edilsin
        // firmware ekranındaki durum da bağlantıyla birlikte sıfırlansın
        _fw.value = _fw.value.copy(progress = null, running = false)
    }

    /** Result of the app update check. */
    data class AppUpdate(
        val checked: Boolean = false,
        val available: Boolean = false,
        val required: Boolean = false,
        val versionCode: Int = 0,
        val versionName: String? = null,
        val apkUrl: String? = null,
        val note: String? = null,
    )

    /** Connection kind: none, demo or a real BLE link. */
    enum class Conn {
        /**
         * OFF is also what onLinkLost sets. DEMO and BLE are set only by attach.
         */
        OFF,
        DEMO,
        BLE,
    }

    /** The OTA pane's state, kept apart from [UiState]. */
    data class FirmwareState(
        val pkg: FirmwarePackage? = null,
        val pkgSource: String? = null,
        val release: FirmwareRelease? = null,
        val latestNote: String? = null,
        val target: Int = 0,
        val progress: OtaProgress? = null,
        val running: Boolean = false,
        val canceling: Boolean = false,
        val outcome: OtaOutcome? = null,
        val message: String? = null,
        val failed: Boolean = false,
    )

    /** One gate's reading or a plain-language note. */
    data class GateSlot(
        val gate: Int,
        val reading: UltraReply.GateReading? = null,
        val note: String? = null,
    ) {
        /** Gate 0 is shown as "A", any other as "B". */
        val name: String get() = if (gate == 0) "A" else "B"
    }

    /** One radar node's slot: liveness, reading or a plain-language note. */
    data class RadarSlot(
        val node: Int,
        val alive: Boolean,
        val reading: UltraReply.RadarReading? = null,
        val note: String? = null,
        /** Seconds since this node's value last changed; `null` = no value. */
        val changedAgoS: Long? = null,
    )

    /** Başlıktaki kart künyesi ([UiState.identity]). */
    data class Identity(val nameplate: Nameplate)
    /**
     * refreshAll builds this. brandModel is "ULTRANS" followed by the variant, receiverLabel comes
     * from YerlesimLogic.nodeLabel, and firmwareVersion reads "FW x", or "FW ?" when no FW banner
     * line was seen.
     */
    data class Nameplate(val brandModel: String, val receiverLabel: String, val firmwareVersion: String)

    /** One sample of a trend: time in ms and distance in cm (`null` = no value). */
    data class TrendPoint(
        val tMs: Long,
        val cm: Int?,
    )
    /**
     * The whole device pane as one immutable value. Every field has a default, so UiState() is the
     * disconnected screen, which disconnect uses directly. outputs holds four flags for UI outputs
     * 1 to 4, radar holds four slots for nodes 1 to 4, gates holds two slots for gates 0 and 1,
     * and log keeps the newest line first.
     */
    data class UiState(
        val conn: Conn = Conn.OFF,
        val linkName: String? = null,
        val connecting: Boolean = false,
        val scanning: Boolean = false,
        val devices: List<ScannedDevice> = emptyList(),
        val banner: List<String> = emptyList(),
        val status: UltraReply.SystemStatus? = null,
        val cfg: UltraReply.ConfigIdentity? = null,
        val inputs: UltraSignals.Inputs? = null,
        val outputs: List<Boolean> = listOf(false, false, false, false),
        val testMode: Boolean? = null,
        val radar: List<RadarSlot> = (1..4).map { RadarSlot(it, false) },
        val trends: Map<Int, List<TrendPoint>> = emptyMap(),
        val roundMs: Long? = null,
        val pollMs: Long? = null,
        val gates: List<GateSlot> = (0..1).map { GateSlot(it) },
        val params: Map<Int, Int> = emptyMap(),
        val layout: UltraReply.YerLayout? = null,
        val layoutSupported: Boolean? = null,
        val layoutError: String? = null,
        val paramCount: Int = 0,
        val events: List<UltraReply.EventEntry> = emptyList(),
        val eventTotal: Int = 0,
        val pinAssigned: Boolean? = null,
        val wrongPinCount: Int = 0,
        val locked: Boolean = false,
        val lockRemainingS: Int? = null,
        val error: String? = null,
        val notice: String? = null,
        val busy: Boolean = false,
        val log: List<String> = emptyList(),
        val recActive: Boolean = false,
        val recLines: Int = 0,
        val recFileName: String? = null,
        val recShareUri: String? = null,
        val recError: String? = null,
        val update: AppUpdate = AppUpdate(),
        val identity: Identity? = null,
    ) {
        // True only when cfg is present and its role equals SLAVE, ignoring case. A missing cfg or
        // role gives false.
        val slave get() = cfg?.role?.equals("SLAVE", true) == true
    }

    /**
     * stopPolling runs first, so repeated starts never leave two loops polling the same client.
     */
    private fun startPolling() {
        stopPolling()
        pollTick = 0
        lastChangeAt.clear(); lastDistance.clear()
        pollJob = viewModelScope.launch {
            // 0 marks the first round, which reports pollMs as null. Later rounds report the time
            // from one round's start to the next.
            var lastStart = 0L
            while (isActive) {
                val start = System.currentTimeMillis()
                // If client is null, pollOnce returns at once. The loop then keeps running with
                // full one-second waits until stopPolling cancels it.
                pollOnce()
                val round = System.currentTimeMillis() - start
                _ui.value = _ui.value.copy(
                    roundMs = round,
                    pollMs = if (lastStart > 0) start - lastStart else null,
                )
                lastStart = start
                // Aims at one round start per POLL_MS. A 300 ms round waits 700 ms. A 980 ms round
                // would wait 20 ms but is raised to MIN_GAP_MS, 50. A 1500 ms round also waits 50
                // ms, so the board always gets a short pause.
                delay((POLL_MS - round).coerceAtLeast(MIN_GAP_MS))
            }
        }
    }

    private fun stopPolling() {
        // Cancellation takes effect at the next suspension in pollOnce or in delay, and isActive
        // then ends the loop.
        pollJob?.cancel()
        pollJob = null
    }

    // --- tek yoklama turu ---

    suspend fun pollOnce() {
        // The client is taken once, so a disconnect during the round does not swap it mid-round.
        // The captured client is used to the end.
        val c = client ?: return
        // Sayacın artırılmadan önceki değeri kullanılır
        val tick = pollTick++
        // Durum ve girişler her turda
        runCatching { c.status() }.onSuccess {
            _ui.value = _ui.value.copy(status = it)
        }
        // A failed read keeps the previous value on screen. Only a success replaces it.
        runCatching { c.inputs() }.onSuccess {
            _ui.value = _ui.value.copy(inputs = UltraSignals.inputs(it))
        }

        // This is read back from state. If this round's status read failed, the previous status
        // decides liveness, and with no status at all every node counts as not alive.
        val status = _ui.value.status
        val slots = (1..4).map { node ->
            val alive = status?.let { UltraSignals.nodeAlive(it.healthyMask, node) } ?: false
            try {
                // Nodes are asked one at a time and only the first reply is used. An empty reply
                // list makes first() throw NoSuchElementException, which the generic catch turns
                // into the slot's note.
                val reply = c.exchange(
                    UltraCommand.radar(node),
                    alreadyFramed = true,
                    done = NonEmptyReplies,
                ).first()
                when (reply) {
                    is UltraReply.RadarReading ->
                        RadarSlot(node, alive, reading = reply, note = null)
                    is UltraReply.RadarNone ->
                        RadarSlot(node, alive, reading = null, note = "bu düğümde radar yok")
                    is UltraReply.RadarError ->
                        RadarSlot(node, alive, reading = null, note = "radar çerçevesi okunamadı")
                    else -> RadarSlot(node, alive, reading = null, note = "beklenmeyen yanıt")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, such as a timeout, becomes the slot's note. alive still comes
                // from the status mask.
                RadarSlot(node, alive, reading = null, note = e.message)
            }
        }

        // Trend ve düğüm-başı "son değişim"
        val now = System.currentTimeMillis()
        // The map is copied so the trends published in the previous round are not changed in
        // place.
        val newTrends = _ui.value.trends.toMutableMap()
        val outSlots = slots.map { slot ->
            val d = SahaLogic.liveDistanceCm(slot.alive, slot.reading)
            // HashMap returns null for an absent node. A node whose distance has always been null
            // therefore never gets a change time and shows changedAgoS as null. The first non-null
            // distance counts as a change.
            if (d != lastDistance[slot.node]) {
                lastDistance[slot.node] = d
                lastChangeAt[slot.node] = now
            }
            // One point per node is appended every round, even when the distance is null, so gaps
            // show as null points.
            val list = (newTrends[slot.node] ?: emptyList()).toMutableList()
            list.add(TrendPoint(now, d))
            // son 60 sn
            while (list.size > 1 && now - list.first().tMs > TREND_WINDOW_MS) list.removeAt(0)
            newTrends[slot.node] = list
            // Whole seconds since the last change, rounded down: a change 2500 ms ago gives 2.
            // coerceAtLeast(0) keeps the value from going negative if the wall clock steps back.
            val changedAge = lastChangeAt[slot.node]?.let { ((now - it) / 1000).coerceAtLeast(0) }
            slot.copy(changedAgoS = changedAge)
        }
        // recLines is refreshed every round, since the client's trace writes to the recorder
        // without touching the state.
        _ui.value = _ui.value.copy(
            radar = outSlots,
            trends = newTrends,
            recLines = recorder.lines,
        )

        // Test modu rozeti, seyrek yoklanır
        if (tick % TEST_MODE_EVERY_POLLS == 0L) {
            // With TEST_MODE_EVERY_POLLS at 5, this runs on ticks 0, 5, 10 and so on, about every
            // five seconds at the normal rate.
            refreshTestMode(c)
        }
        // Kapılar her turda okunur
        if (tick % GATE_EVERY_POLLS == 0L) {
            // GATE_EVERY_POLLS is 1, so every tick divides evenly and the gate read runs each
            // round.
            refreshGates(this, c)
        }
    }

    /** Test modunu karttan okur; kart test modunu kendisi kapattıysa bunu bildirir
     *  ve olayları yeniden okur. */
    private suspend fun refreshTestMode(c: UltraClient) {
        // Önceki değer, okuma başlamadan alınır.
        val was = _ui.value.testMode
        // A failed read changes nothing. If the board dropped test mode on its own (on before, off
        // now), a notice is shown and events are re-read. Any other change only updates the flag,
        // and an unchanged value writes nothing.
        runCatching { c.testMode() }.onSuccess { tm ->
            if (was == true && !tm.on) {
                val msg = "Test modu kartta kapandı — çıkışlar kendiliğinden kapatıldı"
                _ui.value = _ui.value.copy(testMode = false, notice = msg)
                // readEvents launches its own coroutine, so this returns without waiting for the
                // events.
                log(msg); readEvents()
            } else if (was != tm.on) {
                _ui.value = _ui.value.copy(testMode = tm.on)
            }
        }
    }

    /** 0 ve 1 numaralı kapıları okur; her kapı için okuma ya da hata metni tutulur. */
    internal suspend fun readGates(c: UltraClient) {
        // Gates 0 and 1 are read one after the other. A failure on one gate stays in its own slot
        // and does not stop the other.
        val slots = (0..1).map { i -> try {
            when (val r = c.gate(i)) {
                is UltraReply.GateReading -> GateSlot(i, r, null)
                is UltraReply.GateDenied -> GateSlot(i, null, UltraCodes.gateDenyText())
                is UltraReply.GateError -> GateSlot(i, null, "kapı numarası reddedildi")
                else -> GateSlot(i, null, "beklenmeyen yanıt")
            }
        } catch (e: CancellationException) { throw e }
        // İptal yutulmaz; diğer hatalar kapının hata metni olur.
        catch (e: Exception) { GateSlot(i, null, e.message) } }
        // Both slots are published together and replace the old list.
        _ui.value = _ui.value.copy(gates = slots)
    }

    /** Cihaz bilgisi, yapılandırma, test modu ve tüm durum okumalarını yeniler. */
    fun refreshAll() {
        // All the work runs in one launched coroutine, so refreshAll returns at once. Callers such
        // as attach and login do not wait for the reads.
        viewModelScope.launch {
            val c = client ?: return@launch
            // ── Cihaz bilgisi + yapılandırma ───────────────────────────────────
            var fwVer: String? = null
            // fwVer takes the version of the first Identity line whose kind is exactly FW. banner
            // keeps one text per Identity line.
            runCatching { c.banner() }.onSuccess { lines ->
                val ids = lines.filterIsInstance<UltraReply.Identity>()
                    .map { "ULTRANS ${it.kind} ${it.version}" }
                fwVer = lines.filterIsInstance<UltraReply.Identity>().firstOrNull { it.kind == "FW" }?.version
                _ui.value = _ui.value.copy(banner = ids)
            }
            // A reply that is not ConfigIdentity is stored as null by the as? cast. The identity
            // below uses whatever cfg is in state afterwards, so a failed cfg read reuses the
            // previous one. With variant C1 and a banner version 2.1, the nameplate reads ULTRANS
            // C1 and FW 2.1; a null variant leaves just ULTRANS after trim.
            runCatching { c.cfg() }.onSuccess { cfg ->
                _ui.value = _ui.value.copy(cfg = cfg as? UltraReply.ConfigIdentity)
            }
            // Başlık künyesi: kart varyantı, rol/düğüm ve FW sürümü.
            _ui.value.cfg?.let { k -> _ui.value = _ui.value.copy(identity = Identity(Nameplate("ULTRANS ${k.variant ?: ""}".trim(),
                YerlesimLogic.nodeLabel(k.node), fwVer?.let { "FW $it" } ?: "FW ?"))) }
            // ── Test modu ──────────────────────────────────────────────────────
            runCatching { c.testMode() }.onSuccess { tm ->
                _ui.value = _ui.value.copy(testMode = tm.on)
            }
            // ── Durum okumaları ────────────────────────────────────────────────
            readOutputs(); readPinStatus(); readParams(); readEvents()
            // Each read call launches its own coroutine, so these reads run concurrently and are
            // not awaited. readParams, readEvents and readLayout each set busy and clear it when
            // they finish.
            readLayout()
            // Ayrıntılar arka planda okunur.
            launch { refreshAllDetails(c) }
        }
    }

    /** Ayrıntılar: durum, girişler ve kapılar — ilk yoklama turunu beklemeden. */
    private suspend fun refreshAllDetails(c: UltraClient) {
        // Runs as a child of refreshAll's coroutine. Status, inputs and gates fill in without
        // waiting for a poll round.
        runCatching { c.status() }.onSuccess { _ui.value = _ui.value.copy(status = it) }
        runCatching { c.inputs() }.onSuccess { _ui.value = _ui.value.copy(inputs = UltraSignals.inputs(it)) }
        refreshGates(this, c)
    }

    /** Yerleşimi cihazdan oku ve UI durumuna yükle. */
    fun readLayout() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // busy is raised before the read. The outcomes leave layout differently: PortDenied
            // clears it and marks layout as unsupported, YerError keeps the old layout and sets
            // layoutError, and an unexpected reply touches only layoutError.
            _ui.value = _ui.value.copy(busy = true)
            // Every result branch and the failure branch clear busy; a new branch must do the
            // same.
            runCatching { c.layoutRead() }
                .onSuccess { r -> when (r) {
                    is UltraReply.YerLayout -> _ui.value = _ui.value.copy(
                        layout = r, layoutSupported = true, layoutError = null, busy = false)
                    is UltraReply.PortDenied -> _ui.value = _ui.value.copy(
                        layout = null, layoutSupported = false, layoutError = null, busy = false)
                    is UltraReply.YerError -> _ui.value = _ui.value.copy(
                        layoutSupported = true,
                        layoutError = "Yerleşim okunamadı: ${UltraCodes.layoutText(r.code)}",
                        busy = false)
                    else -> _ui.value = _ui.value.copy(
                        layoutError = "Yerleşim yanıtı beklenmedik: $r", busy = false)
                } }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(
                        layoutError = "Yerleşim okunamadı: ${e.message ?: "zaman aşımı"}", busy = false)
                }
        }
    }

    /** Ekrandaki sürgü/şartname değerlerini geçerli yerleşim olarak yaz; taslak önce
     * doğrulanır. Başarıda cihazın yeni durumu tekrar okunur. */
    fun saveLayout(draft: YerlesimLogic.YerlesimDraft) {
        // Validation runs before any coroutine starts, so an invalid draft never reaches the board
        // and busy is left unchanged.
        val hata = draft.validate()
        if (hata != null) {
            _ui.value = _ui.value.copy(
                error = "Yerleşim geçersiz: ${hata.text}")
            return
        }
        viewModelScope.launch {
            val c = client ?: return@launch
            // Clearing error here drops the previous error, so only this attempt's outcome is
            // shown.
            _ui.value = _ui.value.copy(busy = true, error = null)
            // writeFields must yield at least nine values. They are passed by position as the nine
            // arguments of layoutWrite, so their order must match that call.
            val f = draft.writeFields()
            runCatching {
                c.layoutWrite(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8])
            }.onSuccess { r -> when (r) {
                is UltraReply.YerWritten -> {
                    val msg = "Yerleşim yazıldı (seq ${r.seq}) — kapı genişlikleri güncellendi"
                    _ui.value = _ui.value.copy(busy = false, notice = msg)
                    log(msg)
                    // Re-reading shows the layout as the board stored it, not the draft that was
                    // sent.
                    readLayout()
                }
                is UltraReply.YerError -> {
                    val msg = "Yerleşim reddedildi: ${UltraCodes.layoutText(r.code)} (FW kodu ${r.code})"
                    _ui.value = _ui.value.copy(busy = false, error = msg)
                    log(msg)
                }
                else -> {
                    val msg = "Yerleşim yanıtı beklenmedik: $r"
                    _ui.value = _ui.value.copy(busy = false, error = msg)
                    log(msg)
                }
            } }.onFailure { e ->
                val msg = "Yerleşim yazılamadı: ${e.message ?: "zaman aşımı — kartı okuyup yeniden deneyin"}"
                _ui.value = _ui.value.copy(busy = false, error = msg)
                log(msg)
            }
        }
    }

    /** FABRİKA YERLEŞİM BUTONU: cihazın fabrika yerleşimine dön. Başarıda
     * yerleşim yeniden okunup ekrana yüklenir. */
    fun factoryLayout() {
        // Follows the same pattern as saveLayout. Success re-reads the layout, a rejection or any
        // other reply sets error, and every branch clears busy.
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            runCatching { c.layoutFactory() }
                .onSuccess { r -> when (r) {
                    is UltraReply.YerFactoryResult -> {
                        _ui.value = _ui.value.copy(busy = false,
                            notice = "Fabrika yerleşimi geri yüklendi (seq ${r.seq})")
                        log("Fabrika yerleşimi geri yüklendi (seq ${r.seq})")
                        readLayout()
                    }
                    is UltraReply.YerError -> {
                        val msg = "Fabrika yerleşimi reddedildi: ${UltraCodes.layoutText(r.code)} (FW kodu ${r.code})"
                        _ui.value = _ui.value.copy(busy = false, error = msg)
                        log(msg)
                    }
                    else -> {
                        val msg = "Fabrika yanıtı beklenmedik: $r"
                        _ui.value = _ui.value.copy(busy = false, error = msg)
                        log(msg)
                    }
                } }
                .onFailure { e ->
                    val msg = "Fabrika yerleşimi gönderilemedi: ${e.message ?: "zaman aşımı"}"
                    _ui.value = _ui.value.copy(busy = false, error = msg)
                    log(msg)
                }
        }
    }

    private var evtActiveLast: Boolean? = null
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    
    /**
     * UI outputs 1 to 4 are read as device indexes 0 to 3, one at a time. A failure, or any reply
     * other than OutputState, reads as off, so the list always has four entries.
     */
    private fun readOutputs() {
        viewModelScope.launch {
            val c = client ?: return@launch
            val list = (1..4).map { n ->
                runCatching {
                    (c.readOutput(n - 1) as? UltraReply.OutputState)?.on == true
                }.getOrNull() ?: false
            }
            _ui.value = _ui.value.copy(outputs = list)
        }
    }
    
    /** PIN durumunu sorgular (atanmış mı, hatalı deneme sayısı, kilit durumu). */
    fun readPinStatus() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // A failed query keeps the previous PIN fields unchanged.
            runCatching { c.pinStatus() }.onSuccess { s ->
                _ui.value = _ui.value.copy(
                    pinAssigned = s.assigned,
                    wrongPinCount = s.wrongCount,
                    locked = s.locked,
                    lockRemainingS = s.lockRemainingS
                )
            }
        }
    }
    
    /** Parametre tablosunu okur. */
    fun readParams() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // Suppose 40 rows are announced and 37 arrive: the error then reads 37/40. When the
            // table is complete, or announces no count, the current error is kept rather than
            // cleared.
            _ui.value = _ui.value.copy(busy = true)
            // Döküm eksik olsa da değerler gösterilir; eksiklik hata satırında bildirilir.
            runCatching { c.paramTable() }
                .onSuccess { t ->
                    _ui.value = _ui.value.copy(
                        params = t.values,
                        paramCount = t.announcedCount,
                        error = if (t.announcedCount > 0 && !t.complete)
                                    "Parametre dökümü eksik: ${t.values.size}/${t.announcedCount} satır (Yenile)"
                                else _ui.value.error,
                        busy = false
                    )
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(error = "Parametre tablosu okunamadı: ${e.message}", busy = false)
                }
        }
    }

    /** Çıkış ataması kılavuzu: OUT_VFD (parametre 25) kanalsızken atama yolunu gösterir, tabloyu yeniden okur. */
    fun loadRelayChannelSetup() {
        // ParamCatalog.ALL must contain the VFD output id; otherwise first throws
        // NoSuchElementException before any state changes.
        val d = ParamCatalog.ALL.first { it.id == SahaLogic.OUTPUT_PARAM_VFD }
        _ui.value = _ui.value.copy(notice = "Çıkış ataması: ${d.name} (parametre ${d.id}) = VFD RUN kanalı ${d.rangeText()} — ${d.note}. Ayrıntı › Parametre sekmesinden yazın.")
        // The table is re-read so the current value of that parameter is on screen.
        readParams()
    }

    /** Cihazdan [count] adet olay kaydını okur. */
    fun readEvents(count: Int = 8) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true)
            // The result is destructured into the total count and the entry list. count sets how
            // many entries are requested, 8 by default.
            runCatching { c.events(count) }
                .onSuccess { (total, evs) ->
                    _ui.value = _ui.value.copy(
                        events = evs,
                        eventTotal = total,
                        busy = false
                    )
                }
                .onFailure {
                    _ui.value = _ui.value.copy(error = "Olay kaydı okunamadı: ${it.message}", busy = false)
                }
        }
    }

    fun login(pin: String) {
        // validatePinFormat returns null for an acceptable PIN, or else the message to show. A bad
        // format stops here without any device call.
        val fmt = UltraClient.validatePinFormat(pin)
        if (fmt != null) {
            _ui.value = _ui.value.copy(error = fmt)
            return
        }
        viewModelScope.launch {
            // With no client the call returns before busy is set, so nothing on screen changes.
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            // Success covers every reply code, including a wrong PIN or a lockout; pinText turns
            // the code into the notice. refreshAll then re-reads the board so that fields
            // depending on the session update.
            runCatching { c.login(pin) }
                .onSuccess { r ->
                    _ui.value = _ui.value.copy(
                        busy = false,
                        // FW code 3 means the PIN is locked out.
                        locked = r.code == UltraCodes.PIN_LOCKED,
                        lockRemainingS = r.lockRemainingS,
                        notice = UltraCodes.pinText(r.code, r.lockRemainingS),
                    )
                    log("PIN: " + UltraCodes.pinText(r.code, r.lockRemainingS))
                    refreshAll()
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = pinError(e))
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            val c = client ?: return@launch
            // The session is cleared locally even if the device call fails.
            runCatching { c.logout() }
            _sessionFlow.value = UltraClient.SessionState()
            log("Oturum kapatıldı")
        }
    }

    fun changePin(old: String, new: String) {
        // Only the new PIN's format is checked. The old PIN goes to the board as typed.
        val fmt = UltraClient.validatePinFormat(new)
        if (fmt != null) {
            _ui.value = _ui.value.copy(error = fmt)
            return
        }
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            runCatching { c.changePin(old, new) }
                .onSuccess { r ->
                    val text = UltraCodes.pinText(r.code)
                    _ui.value = _ui.value.copy(busy = false, notice = text)
                    log("PIN değiştir: $text (FW kodu ${r.code})")
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = pinError(e))
                }
        }
    }

    /**
     * Used by every action that may need a PIN session. An UltraAuthRequiredException becomes a
     * login prompt; any other error shows its message, or failing that its class name.
     */
    private fun pinError(e: Throwable): String =
        if (e is UltraAuthRequiredException) {
            "PIN oturumu gerekli — giriş yapın"
        } else {
            e.message ?: e::class.simpleName ?: "bilinmeyen hata"
        }

    /** [uiIndex] is 1-based as shown in the UI; the device expects a 0-based output index. */
    fun writeOutput(uiIndex: Int, on: Boolean) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            // The index is shifted here: UI output 2 is written as device output 1.
            runCatching { c.writeOutput(uiIndex - 1, on) }
                .onSuccess { r ->
                    val denied = r as? UltraReply.OutputDenied
                    // Any reply other than OutputDenied counts as done. readOutputs then shows
                    // what the board actually reports.
                    val msg = if (denied != null) {
                        UltraCodes.outputDenyText(denied.code)
                    } else {
                        "Çıkış $uiIndex " + (if (on) "AÇIK" else "KAPALI")
                    }
                    _ui.value = _ui.value.copy(busy = false, notice = msg)
                    log(msg)
                    readOutputs()
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = e.message ?: "yazma başarısız")
                }
        }
    }

    fun setTestMode(on: Boolean) {
        viewModelScope.launch {
            // With no client the call does nothing: busy is not set and no message is shown.
            val c = client ?: return@launch
            // This clears the previous error. busy stays true until either the success or
            // the failure branch resets it.
            _ui.value = _ui.value.copy(busy = true, error = null)
            // When the reply is not TestModeState, for example a denial, testMode becomes null.
            // The badge then shows unknown until refreshTestMode or refreshAll reads it again.
            runCatching { c.setTestMode(on) }.fold(
                onSuccess = { r ->
                    val msg = when (r) {
                        is UltraReply.TestModeDenied ->
                            "Test modu açılamadı: çevrim ${fsmName(r.fsm)} — yalnız IDLE"
                        is UltraReply.TestModeState ->
                            "Test modu ${if (r.on) "AÇIK" else "KAPALI"}"
                        else -> "Test modu yanıtı: $r"
                    }
                    _ui.value = _ui.value.copy(
                        busy = false,
                        testMode = (r as? UltraReply.TestModeState)?.on,
                        notice = msg,
                    )
                    log(msg)
                },
                onFailure = { e ->
                    _ui.value = _ui.value.copy(busy = false, error = pinError(e))
                },
            )
        }
    }

    /** Donanım kimliğini yaz (0 = PF1, 1 = C1). */
    fun setHwVariant(src: Int) {
        // The range is checked before any coroutine starts, so a bad value never reaches the board
        // and busy stays unchanged.
        if (src !in 0..1) {
            _ui.value = _ui.value.copy(error = "Donanım kimliği 0 (PF1) ya da 1 (C1) olmalı")
            return
        }
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            runCatching { c.setHwVariant(src) }.fold(
                onSuccess = { r ->
                    val msg = when (r) {
                        is UltraReply.ConfigHw -> {
                            // Kart yeniden başlıyorsa bağlantı yeniden kurulur;
                            // aksi halde yalnız veriler yenilenir.
                            val text = "Donanım kimliği yazıldı: ${UltraCodes.hwVariantText(r.variant)} — " +
                                if (r.reboot) "kart yeniden başlıyor, bağlantı kurulacak"
                                else "kart yeniden başlatma bildirmedi, bağlantı yenileniyor"
                            _ui.value = _ui.value.copy(busy = false, notice = text)
                            log(text)
                            // reconnectAfterReboot suspends inside this coroutine for several
                            // seconds. refreshAll only launches its work.
                            if (r.reboot) reconnectAfterReboot() else refreshAll()
                            // Returning here skips the assignment below, so a successful write is
                            // never shown as error.
                            return@fold
                        }
                        is UltraReply.ConfigDenied ->
                            "Donanım kimliği yazılamadı: ${UltraCodes.cfgErrorText(r.code)}"
                        else -> "Donanım kimliği yanıtı beklenmedik: $r"
                    }
                    _ui.value = _ui.value.copy(busy = false, error = msg)
                    log(msg)
                },
                onFailure = { e ->
                    val msg = e.message ?: "kimlik yazılamadı"
                    _ui.value = _ui.value.copy(
                        busy = false, error = msg)
                    log("Donanım kimliği yazılamadı: $msg")
                },
            )
        }
    }

    /** Kart yeniden başladıktan sonra BLE bağlantısını yeniden kur: eski
     *  bağlantıyı kapat, 3 sn bekle, aynı cihaza yeniden bağlan. */
    private suspend fun reconnectAfterReboot() {
        // link is null both in demo mode and after a disconnect. Then there is nothing to reopen,
        // and only the screen is refreshed after DEMO_REBOOT_DELAY_MS, 1500 ms.
        val oldLink = link
        if (oldLink == null) {
            // Bağlantı yoksa yalnız ekranı yenile.
            delay(DEMO_REBOOT_DELAY_MS)
            refreshAll()
            return
        }
        // Cihazı ve bağlantı adını eski bağlantı kapanmadan al.
        val dev = oldLink.deviceRef
        // Falls back to the device's Bluetooth address when no link name is stored.
        val bagAdi = _ui.value.linkName ?: dev.address
        // Kopuşu beklenen olarak işaretle, yoklamayı durdur, eski bağlantıyı kapat.
        expectDisconnect = true
        stopPolling()
        // client is closed and cleared so that polling and user actions find no client while the
        // board reboots.
        client?.close(); client = null
        link = null
        // Close failures are ignored; the link is dropped either way.
        runCatching { oldLink.close() }
        // Ekranı yeniden başlatma durumuna al ve kartın açılmasını bekle.
        _ui.value = _ui.value.copy(
            status = null,
            inputs = null,
            outputs = List(4) { false },
            testMode = null,
            notice = "Kart yeniden başlıyor — bağlantı kurulacak",
        )
        // A fixed three-second wait for the board to come back. connect then resets
        // expectDisconnect and attaches a new client, and attach restarts polling.
        delay(3000)
        connect(dev, bagAdi)
    }

    /**
     * Tek-kanal açık-tutma darbesi: çıkışı açar, holdMs kadar bekler ve
     * sonra kapatır. İşlem süresince busy açık kalır.
     */
    fun pulseOutput(uiIndex: Int, holdMs: Long) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            // The sequence is switch on, refresh outputs, hold, switch off, refresh again. A
            // failure or denial on the first write ends the pulse before the hold, so nothing is
            // switched off because nothing was switched on.
            runCatching { c.writeOutput(uiIndex - 1, true) }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = e.message ?: "darbe gönderilemedi")
                    log("Röle darbesi gönderilemedi: ${e.message}")
                    return@launch
                }
                .onSuccess { r ->
                    if (r is UltraReply.OutputDenied) {
                        val text = "Darbe reddedildi: ${UltraCodes.outputDenyText(r.code)}"
                        _ui.value = _ui.value.copy(busy = false, error = text)
                        log(text)
                        return@launch
                    }
                    log("Röle darbesi: çıkış $uiIndex AÇIK (${holdMs} ms)")
                }
            // Not awaited: readOutputs launches its own read while the hold begins.
            readOutputs()
            // busy stays true for the whole hold. With holdMs at 2000, the output is on for about
            // two seconds plus the write round trips.
            delay(holdMs)
            // A failed off write is only logged. busy is still cleared and the outputs re-read, so
            // the screen shows the real state.
            runCatching { c.writeOutput(uiIndex - 1, false) }
                .onFailure { e -> log("Darbe kapatma hatası: ${e.message}") }
            _ui.value = _ui.value.copy(busy = false)
            readOutputs()
        }
    }

    /**
     * Uygulama arka plana geçince, açık bir test modu varsa
     * fire-and-forget kapatılır.
     */
    fun onAppBackground() {
        // Acts only when test mode is known to be on. A null or false value does nothing.
        if (_ui.value.testMode != true) return
        viewModelScope.launch {
            val c = client ?: return@launch
            // Any reply counts as success here, unlike setTestMode, which checks the reply type.
            runCatching { c.setTestMode(false) }.onSuccess {
                val text = "Test modu kapatıldı (uygulama arka planda) — çıkışlar elle sürülmez"
                _ui.value = _ui.value.copy(
                    testMode = false,
                    notice = text
                )
                log(text)
            }.onFailure { e -> log("Test modu arka planda kapatılamadı: ${e.message}") }
        }
    }

    // --- E-stop kilidi ---

    fun estopClear() {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            // The reply code decides the notice text. pinError reports a missing session.
            runCatching { c.estopClear() }
                .onSuccess { r ->
                    val text = UltraCodes.estopText(r.code)
                    _ui.value = _ui.value.copy(busy = false, notice = text)
                    log("E-stop kilidi: $text (FW kodu ${r.code})")
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = pinError(e))
                }
        }
    }

    // --- Duruş onayı ---

    fun ackStop() {
        viewModelScope.launch {
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            // Same pattern as estopClear: the code becomes the notice, and the code number goes
            // into the log.
            runCatching { c.ackStop() }
                .onSuccess { r ->
                    val text = UltraCodes.ackText(r.code)
                    _ui.value = _ui.value.copy(busy = false, notice = text)
                    log("Duruş onayı: $text (FW kodu ${r.code})")
                }
                .onFailure { e ->
                    _ui.value = _ui.value.copy(busy = false, error = pinError(e))
                }
        }
    }

    fun writeParam(id: Int, value: Int) {
        viewModelScope.launch {
            // With no client the call does nothing, and busy is never set.
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busy = true, error = null)
            // Any reply, including ParamError, is followed by a re-read of the table. A thrown
            // failure is not.
            runCatching { c.writeParam(id, value) }
                .onSuccess { reply ->
                    val msg = when (reply) {
                        is UltraReply.ParamWritten -> "Parametre $id = ${reply.value} yazıldı"
                        is UltraReply.ParamError -> "Parametre $id REDDEDİLDİ: " +
                            "${UltraCodes.paramText(reply.code)} (FW kodu ${reply.code})"
                        else -> "Parametre yanıtı: $reply"
                    }
                    _ui.value = _ui.value.copy(busy = false, notice = msg)
                    log(msg)
                    readParams()
                }
                .onFailure {
                    _ui.value = _ui.value.copy(busy = false, error = pinError(it))
                }
        }
    }

    fun clearMessages() {
        // Clears both message lines together. busy and recError are left alone.
        _ui.value = _ui.value.copy(error = null, notice = null)
    }

    private fun fsmName(fsm: Int): String = UltraCodes.fsmName(fsm)

    private fun log(line: String) {
        // Puts the newest line first with a time stamp and keeps the latest 300, dropping the
        // oldest.
        _ui.value = _ui.value.copy(log = (listOf("${clock()}  $line") + _ui.value.log).take(300))
    }

    // Saat, Türkiye saati (UTC+3) olarak sabit hesaplanır
    private fun clock(): String {
        val t = System.currentTimeMillis() / 1000
        // t is whole seconds since the epoch. The hour adds 3 and wraps at 24, so t = 75 600
        // (21:00 UTC) prints 00:00:00. Neither daylight saving nor the device time zone is
        // applied.
        return String.format("%02d:%02d:%02d", (t / 3600 + 3) % 24, t / 60 % 60, t % 60)
    }

    // ===== saha kaydı =====
    fun startRecording() {
        // start receives a header built from the current state. null means no file could be
        // opened, and recActive then stays as it was.
        val file = recorder.start(recordHeader())
        if (file == null) {
            _ui.value = _ui.value.copy(recError = "Kayıt dosyası açılamadı (depolama izni/dolu)")
            return
        }
        // recLines is read from the recorder after start, so it includes any header lines
        // already written.
        _ui.value = _ui.value.copy(
            recActive = true, recFileName = file.name, recLines = recorder.lines,
            recShareUri = shareUriOf(file), recError = null)
        log("Saha kaydı başladı: ${file.name}")
    }

    fun stopRecording() {
        // recLines is taken after stop, so it reports the final line count.
        recorder.stop()
        _ui.value = _ui.value.copy(recActive = false, recLines = recorder.lines)
        log("Saha kaydı durduruldu (${recorder.lines} satır)")
    }

    /**
     * The header is a snapshot at the moment recording starts: app version, phone maker and model,
     * banner lines, the two values under PARAM_W_CM and PARAM_DMAX_CM (null when absent from
     * params), the full parameter table and the layout.
     */
    private fun recordHeader(): FieldRecorder.RecordHeader {
        val st = _ui.value
        return FieldRecorder.RecordHeader(
            BuildConfig.VERSION_NAME,
            (Build.MANUFACTURER + " " + Build.MODEL).trim(),
            st.banner,
            st.params[SahaLogic.PARAM_W_CM],
            st.params[SahaLogic.PARAM_DMAX_CM],
            st.params,
            st.layout,
        )
    }

    /** Kayda bir saha notu ekler. */
    fun recordingMarker(note: String) {
        val text = note.trim()
        // The checks run in order: an inactive recording is reported before empty text. Either
        // case sets recError and writes nothing.
        if (!recorder.active) { _ui.value = _ui.value.copy(recError = "Önce kaydı başlatın"); return }
        if (text.isEmpty()) { _ui.value = _ui.value.copy(recError = "Not metni boş"); return }
        recorder.marker(text)
        _ui.value = _ui.value.copy(
            recLines = recorder.lines, notice = "Kayda not eklendi: $text")
    }

    /**
     * The authority is the package name plus .files and must match a declared FileProvider. Any
     * failure gives a null URI, and recording still starts.
     */
    private fun shareUriOf(f: File): String? =
        runCatching {
            FileProvider.getUriForFile(getApplication<Application>(),
                "${getApplication<Application>().packageName}.files", f).toString()
        }.getOrNull()

    /**
     * Yayındaki sürüm bildirimini okur ve yüklü sürümle karşılaştırır. Bilgi
     * okunamazsa kullanıcıya nedeniyle söylenir.
     */
    fun checkAppUpdate() {
        viewModelScope.launch {
            // bu derlemenin sürüm kodu
            val installed = BuildConfig.VERSION_CODE
            val update = try {
                val r = HttpUrlGetter()
                    .get("https://updates.example/radarwash/app-latest.json", MAX_MANIFEST_BYTES)
                // The body is decoded as UTF-8. A null parse result means the manifest did not
                // match the expected format.
                val rel = AppRelease.parse(String(r, Charsets.UTF_8))
                // checked is true in every branch. note stays null only when a newer build is
                // available.
                if (rel == null) AppUpdate(checked = true,
                    note = "sürüm bildirimi okunamadı (sözleşme dışı)")
                else AppUpdate(
                    checked = true,
                    available = rel.newerThan(installed),
                    required = rel.requiredFor(installed),
                    versionCode = rel.versionCode,
                    versionName = rel.versionName,
                    apkUrl = rel.apkUrl,
                    note = if (rel.newerThan(installed)) null
                           else "güncel sürüm — yayındaki ${rel.versionName} (kod ${rel.versionCode})")
            } catch (e: HttpStatusException) {
                // HttpStatusException is caught before the general Exception. A 404 gets its own
                // text, and other statuses show their number.
                AppUpdate(checked = true,
                    note = if (e.status == 404) "sürüm bildirimi yayında değil (app-latest.json yok) " +
                        "— öneri dosyası: dist/app-version.json"
                    else "sürüm bildirimi alınamadı (HTTP ${e.status})")
            } catch (e: Exception) {
                // Any other error, whether from the network or from parsing, ends as checked with
                // a note.
                AppUpdate(checked = true,
                    note = "sürüm bildirimi denetlenemedi: ${e.message ?: "ağ hatası"}")
            }
            _ui.value = _ui.value.copy(update = update)
        }
    }

    /** Seçilen dosyadan ürün yazılımı paketini okur ve doğrular. */
    fun selectPackage(uri: Uri) {
        viewModelScope.launch {
            // Reads the whole file into memory. An exception and a null stream both give null.
            val bytes = runCatching {
                getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            if (bytes == null) { _fw.value = _fw.value.copy(message = "Dosya okunamadı", failed = true); return@launch }
            try {
                // parse throws for an invalid package. The catch then clears pkg so a bad file
                // cannot stay selected.
                val pkg = FirmwarePackage.parse(bytes)
                // A blocked package is still stored, with failed set to true. startUpdate checks
                // it again before uploading.
                val blocked = uploadBlockedReason(pkg)
                _fw.value = _fw.value.copy(pkg = pkg, pkgSource = "dosya",
                    message = if (blocked == null) "Paket doğrulandı: ${pkg.family} " +
                        "${pkg.versionText} — ${pkg.blocks} blok, ${pkg.length} B" +
                        (if (pkg.unsigned) " · İMZASIZ (yalnız tezgâh)" else "") else blocked,
                    failed = blocked != null)
            } catch (e: Exception) {
                _fw.value = _fw.value.copy(pkg = null, message = "Paket geçersiz: ${e.message}", failed = true)
            }
        }
    }

    /** latest.json'dan paket çek: testChannel ise test kanalı, değilse ürün kanalı. Sonuç/hata ekranda. */
    fun fetchLatest(testChannel: Boolean = false) {
        viewModelScope.launch {
            // running is raised during the download, so startUpdate refuses to start in the
            // meantime.
            _fw.value = _fw.value.copy(
                running = true, message = "latest.json okunuyor…",
                failed = false)
            val dl = if (testChannel) FirmwareDownloader.test(HttpUrlGetter())
                else FirmwareDownloader.product(HttpUrlGetter())
            // The app's version code is passed to fetch. Ok stores the package and release; Failed
            // stores only the reason.
            when (val f = dl.fetch(BuildConfig.VERSION_CODE)) {
                is FirmwareFetch.Ok -> _fw.value = _fw.value.copy(
                    pkg = f.pkg, pkgSource = "latest.json (${f.release.channel})", release = f.release,
                    running = false, message = "İndirildi ve doğrulandı: ${f.pkg.family} " +
                        f.pkg.versionText, failed = false)
                is FirmwareFetch.Failed -> _fw.value = _fw.value.copy(
                    running = false,
                    message = f.reason, failed = true)
            }
        }
    }

    /**
     * Only stores the target. startUpdate reads it: 0 means the master, and any other value means
     * a relay through the master.
     */
    fun setTarget(target: Int) { _fw.value = _fw.value.copy(target = target) }

    /**
     * Paket yüklenemiyorsa nedenini döndürür, yüklenebiliyorsa null.
     * İmzasız pakete izin yok; tezgâh istisnası OtaPolicy'ye göre (debug + bağlantı adı).
     */
    private fun uploadBlockedReason(pkg: FirmwarePackage): String? {
        // The bench exception depends on the build type and the link name, so the answer can
        // change after connecting to another board. That is why startUpdate asks again.
        val bench = OtaPolicy.benchException(BuildConfig.DEBUG, _ui.value.linkName)
        // assertUploadable signals a block by throwing, and its message becomes the reason. A
        // normal return gives null.
        return try { pkg.assertUploadable(true, bench); null }
        catch (e: Throwable) { e.message }
    }

    /** Çalışan güncellemeyi iptal et. */
    fun cancelUpdate() {
        val f = _fw.value
        // Only an upload that is running and not yet cancelling reacts. The flag is volatile so
        // the upload coroutine sees the change. running stays true until startUpdate finishes.
        if (f.running && !f.canceling) {
            cancelRequested = true
            _fw.value = f.copy(canceling = true, message = "İptal isteniyor — kart oturumu temizleniyor…")
        }
    }

    /**
     * Güncellemeyi başlat — hedefe göre iki yol. Hedef 0 (master) → masterUpdate.
     * Diğer hedefler → master üzerinden OtaRelayClient; bu yolda kartın master sürümü
     * paketle aynı olmalı.
     */
    fun startUpdate() {
        val f = _fw.value
        // Checks run in this order: already running, no package, no client, app too old, upload
        // blocked. The first two return silently; each of the others writes a failure message and
        // returns.
        if (f.running) return
        val pkg = f.pkg ?: return
        val c = client
        if (c == null) {
            _fw.value = f.copy(message = "Önce karta bağlanın", failed = true); return
        }
        if (!pkg.supportedBy(BuildConfig.VERSION_CODE)) {
            _fw.value = f.copy(message = "Paket daha yeni bir uygulama istiyor (en az versionCode ${pkg.minAppVersionCode})", failed = true); return
        }
        uploadBlockedReason(pkg)?.let { why ->
            _fw.value = f.copy(message = why, failed = true); return
        }
        // Cleared here and again at the end, so a cancel or disconnect left over from an earlier
        // run does not stop this one.
        cancelRequested = false
        _fw.value = f.copy(progress = null, canceling = false, outcome = null,
            running = true, message = "Aktarım başlıyor…", failed = false)
        viewModelScope.launch {
            // link is null in demo mode. The relay then falls back to demoLink, and masterUpdate
            // uses demoLink for the bootloader request.
            val conn = link
            val scope = viewModelScope
            // target comes from the snapshot f taken at the call, so a later setTarget does not
            // change a running upload.
            val target = f.target
            val emit: (OtaProgress) -> Unit = FirmwareProgressHandler(this@DeviceViewModel)
            // Polling stops so its reads do not interleave with upload traffic on the same link.
            stopPolling()
            val r = try {
                if (target == 0) {
                    masterUpdate(c, conn, pkg, emit)
                } else {
                    // A null master version, meaning the banner could not be read, lets the relay
                    // proceed. Only a known, different version blocks it.
                    val master = masterFirmwareVersion(c)
                    if (master != null && master != pkg.version) {
                        OtaOutcome.Failed(OtaStage.IDENT,
                            "önce MASTER güncellenmeli — kart ${FirmwareVersion.format(master)}, " +
                                "paket ${pkg.versionText}. Eski master yeni slave'in kalite " +
                                "çerçevesini ölçüm sanar (DOCS/19 §6)")
                    } else {
                        // With no real link the relay runs over the demo link; the cancel flag is
                        // read through StartUpdateCancelCheck so each poll sees the current value.
                        OtaRelayClient(c, conn ?: demoLink!!, scope)
                            .update(target, pkg, StartUpdateCancelCheck(this@DeviceViewModel), emit)
                    }
                }
            } catch (cc: CancellationException) {
                // Coroutine iptali yutulmasın; aşağıdaki Exception yakalamasından önce yeniden fırlat.
                throw cc
            } catch (e: Exception) {
                // Any other exception is reported as a failure in the BLOCKS stage, whichever step
                // threw it.
                OtaOutcome.Failed(OtaStage.BLOCKS, e.message ?: (e::class.simpleName ?: "hata"))
            }
            // Updated with verified false means the transfer finished but the new version could
            // not be read back.
            val msg = when (r) {
                is OtaOutcome.Updated -> if (r.verified)
                    "Güncelleme tamam: ${FirmwareVersion.format(r.ver)} — sürüm karttan doğrulandı"
                else
                    "Aktarım tamam: ${FirmwareVersion.format(r.ver)} — devir BLE'den doğrulanamadı " +
                        "(slave sürümü master üzerinden okunamıyor)"
                is OtaOutcome.Canceled -> "Güncelleme iptal edildi — kart oturumu kapatıldı"
                is OtaOutcome.Failed -> "Güncelleme BAŞARISIZ (${when (r.stage) {
                    OtaStage.IDENT -> "kimlik"; OtaStage.BEGIN -> "başlatma"
                    OtaStage.BLOCKS -> "blok aktarımı"; OtaStage.FINISH -> "bitirme"
                    OtaStage.ACTIVATE -> "etkinleştirme"
                }}): ${r.reason}${r.code?.let { " (kod $it)" } ?: ""}"
            }
            cancelRequested = false
            _fw.value = _fw.value.copy(running = false, canceling = false, outcome = r, message = msg,
                                        failed = r is OtaOutcome.Failed)
            // After masterUpdate, client is usually still null because connect runs in its own
            // coroutine. Polling then restarts through attach, not through the check below.
            log(msg)
            // Bağlantı hâlâ varsa yoklamayı yeniden başlat.
            if (client != null) startPolling()
        }
    }

    private suspend fun masterFirmwareVersion(client: UltraClient): Long? {
        // A failed banner read gives null, which the caller treats as an unknown version.
        val lines = runCatching { client.banner() }.getOrNull() ?: return null
        // Matches kind FW ignoring case, unlike refreshAll. FirmwareVersion.parseLeading turns the
        // text into the Long that is compared with pkg.version.
        val master = lines.filterIsInstance<UltraReply.Identity>()
            .firstOrNull { it.kind.equals("FW", ignoreCase = true) }?.version
        return master?.let { FirmwareVersion.parseLeading(it) }
    }

    /**
     * Master update: asks the card to switch into its bootloader (link drops), re-attaches a BL
     * link, flashes, then reconnects the app. DEMO stops after the bootloader request and
     * reports that the real path needs hardware.
     */
    private suspend fun masterUpdate(
        client: UltraClient,
        link: BleUltraLink?,
        pkg: FirmwarePackage,
        onProgress: (OtaProgress) -> Unit,
    ): OtaOutcome {
        // 1) put the card in its recovery shell — over the BLE link we have.
        val direct = OtaDirectClient(client, link ?: demoLink!!, viewModelScope)
        // A refused switch returns a failure before anything is closed, so the app link stays as
        // it was.
        if (!direct.requestBootloader()) {
            return OtaOutcome.Failed(OtaStage.IDENT,
                "kart BL'e geçişi onaylamadı (APP,OTA,OK gelmedi)")
        }
        // Demo mode ends here with a failure once the bootloader request has been accepted.
        val appLink = link ?: return OtaOutcome.Failed(OtaStage.IDENT, "DEMO: master BL yolu donanım ister")
        _fw.value = _fw.value.copy(message = "Kart BL'e geçti — yeniden bağlanılıyor…")
        val device = appLink.deviceRef
        val name = _ui.value.linkName
        // 2) transition, then attach a BL link at the recovery shell.
        expectDisconnect = true
        // expectDisconnect was raised just above, before this close, so the watcher does not
        // report this planned drop as a lost link.
        runCatching { appLink.close() }
        // Both fields are cleared so that actions and pollOnce find no client while the card is in
        // the bootloader.
        this.link = null; this.client = null
        delay(BL_BOOT_DELAY_MS) // give the card time to reboot into the bootloader
        // A new link to the same device. It gets its own client and OtaDirectClient for the
        // upload.
        val blLink = BleUltraLink(getApplication(), device)
        // Catch order matters. Cancellation and non-Exception throwables close the bootloader link
        // and rethrow. Other exceptions become an IDENT failure and fall through to the close
        // below.
        val outcome = try {
            blLink.connect()
            val blClient = UltraClient(blLink, viewModelScope)
            OtaDirectClient(blClient, blLink, viewModelScope).upload(pkg, MasterUpdateCancelCheck(this@DeviceViewModel), onProgress)
        } catch (e: CancellationException) {
            runCatching { blLink.close() }; throw e
        } catch (e: Exception) {
            OtaOutcome.Failed(OtaStage.IDENT, "BL bağlantısı kurulamadı: " +
                "${e.message ?: e::class.simpleName} — kart BL'de kalmış olabilir, tekrar deneyin")
        } catch (e: Throwable) {
            runCatching { blLink.close() }; throw e
        }
        // The link is closed on the normal path too. Reconnection follows every non-throwing
        // outcome, even a failed upload.
        runCatching { blLink.close() }
        // 3) bring the app back at the freshly-flashed edition.
        delay(APP_BOOT_DELAY_MS)
        // connect launches its own coroutine, so the outcome is returned without waiting for the
        // app link.
        connect(device, name ?: device.address)
        return outcome
    }

    override fun onCleared() {
        // Stops background work first, then closes the client and link. viewModelScope itself is
        // cancelled when the view model is cleared.
        stopPolling(); stopScan(); recorder.stop()
        client?.close(); link?.close()
        super.onCleared()
    }

    companion object {
        /**
         * Wait before reconnecting to the app after a bootloader upload.
         */
        const val APP_BOOT_DELAY_MS = 2_000L
        /**
         * Wait between closing the app link and opening the bootloader link.
         */
        const val BL_BOOT_DELAY_MS = 3_000L
        /**
         * Wait before refreshing the screen after a reboot when there is no BLE link to reopen.
         */
        const val DEMO_REBOOT_DELAY_MS = 1_500L
        /**
         * 1 makes the gate read run on every poll round.
         */
        const val GATE_EVERY_POLLS = 1L
        /**
         * 64 × 1024 = 65 536, passed with the app manifest request.
         */
        const val MAX_MANIFEST_BYTES = 64 * 1024L
        /**
         * Shortest pause between poll rounds, however long a round took.
         */
        const val MIN_GAP_MS = 50L
        /**
         * Target time from one round's start to the next.
         */
        const val POLL_MS = 1_000L
        const val PULSE_MS = 2_000L
        /**
         * Test mode is read on every fifth round.
         */
        const val TEST_MODE_EVERY_POLLS = 5L
        /**
         * Trend points older than 60 seconds are dropped, except the newest one.
         */
        const val TREND_WINDOW_MS = 60_000L
        val MODE_SYMBOL_TO_ID = mapOf(
            "SB" to 30, "PB" to 21, "CB" to 31,
            "1B" to 15, "2B" to 16, "3B" to 17, "4B" to 18,
            "1S" to 10, "2S" to 11, "3S" to 12, "4S" to 13, "5S" to 14,
        )
    }
}
