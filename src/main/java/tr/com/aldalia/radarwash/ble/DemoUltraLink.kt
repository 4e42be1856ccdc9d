package tr.com.aldalia.radarwash.ble

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt
import kotlin.math.sin
import tr.com.aldalia.radarwash.protocol.TtoopDecodeResult
import tr.com.aldalia.radarwash.protocol.TtoopDecoder
import tr.com.aldalia.radarwash.protocol.TtoopEncoder
import tr.com.aldalia.radarwash.protocol.TtoopFrame
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.OtaFrame
import tr.com.aldalia.radarwash.protocol.ota.OtaHash
import tr.com.aldalia.radarwash.protocol.ultrans.ParamCatalog
import tr.com.aldalia.radarwash.protocol.ultrans.SahaLogic
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink

/**
 * ULTRANS kartının DEMO modu taklidi: TTOOP komutlarına kart gibi yanıt verir
 * (radar, kapı analizi, çıkışlar, olaylar, parametre, yerleşim, güvenlik) ve
 * OTA karelerini de taklit eder.
 */
class DemoUltraLink : UltraLink {

    /**
     * emit never suspends here. Once 64 replies are waiting for a slow collector, the oldest are
     * dropped, and a long PARAM_LIST can exceed that.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val incoming: Flow<ByteArray> = _incoming.asSharedFlow()
    val name: String = "DEMO kart (taklit)"

    private val decoder = TtoopDecoder()
    /**
     * Raw OTA bytes wait here until their escape pairs are complete. Both buffers persist across
     * writes, so one frame may span several writes.
     */
    private val esc = mutableListOf<Byte>()
    /**
     * Unescaped OTA bytes wait here until a whole frame (header + payload + trailer) is present.
     */
    private val dec = mutableListOf<Byte>()

    override suspend fun write(bytes: ByteArray) {
        // Empty writes return before waiting for a subscriber.
        if (bytes.isEmpty()) return
        // Yanıtlar abonesiz yayınlanıp kaybolmasın: ilk aboneyi sınırlı süre bekle;
        // abone gelmezse yine devam edilir.
        withTimeoutOrNull(SUBSCRIBER_WAIT_MS) { _incoming.subscriptionCount.first { it > 0 } }
        // Routing depends on the first byte of each write. A chunk that does not start with '$'
        // while no TTOOP frame is open goes to the OTA path, and so does any chunk while an OTA
        // frame is still incomplete (its bytes may start with '$'); text and binary chunks must
        // not be mixed in one write.
        val startsFrame = (bytes[0].toInt() and 0xFF) == TtoopFrame.START.code && esc.isEmpty() && dec.isEmpty()
        if (!startsFrame && !decoder.inFrame) {
            bytes.forEach { esc.add(it) }
            drainOta()
            return
        }
        // Only successfully decoded frames are answered. Other decode results are dropped without
        // a reply.
        for (r in decoder.feedAll(bytes)) if (r is TtoopDecodeResult.Ok) handleTtoop(r.frame.fields)
    }

    // ── Taklit durumu ──
    private val params = ParamCatalog.ALL.associateTo(LinkedHashMap()) { it.id to it.default }
    private var pin = "123456"             // ULTRANS varsayılanı
    /**
     * This starts from the companion value, so a variant chosen by one instance carries over to
     * the next one created in the process.
     */
    private var variant = eepromVariant    // "PF1" | "C1" (companion — process boyu kalıcı)
    /** Varyanta bağlı parametre varsayılanları. */
    private fun applyVariantDefaults(v: String) {
        params[SahaLogic.OUTPUT_PARAM_VFD] = 4
        params[SahaLogic.OUTPUT_PARAM_VALVE] = 0
        params[SahaLogic.OUTPUT_PARAM_LAMP] = 0
        params[SahaLogic.OUTPUT_PARAM_WARN] = 0
        params[45] = if (v != "PF1") 1 else 0
    }
    init { applyVariantDefaults(variant) }
    private var sessionOpen = false
    private var wrong = 0
    private var testMode = false
    private var estopLatched = true        // boot'ta ESTOP mandallı
    private var stopAckPending = true
    private var outputMask = 0             // 4 çıkış için test modu mask'i
    private var radarTick = 0
    private val lastRadarCm = HashMap<Int, Int>()   // son ölçülen genişlik (kapı hesabı için)
    private val events = listOf(
        listOf("WARN", "CAN_TX_FAIL", "2"),
        listOf("INFO", "CYCLE_START", "1"),
        listOf("WARN", "RADAR_WEAK", "4", "62"),
        listOf("FAULT", "NODE_LOST", "4"),
        listOf("INFO", "NODE_BACK", "4"),
        listOf("INFO", "BOOT", "1"),
        listOf("INFO", "CFG_OK", "1"),
    )

    private suspend fun handleTtoop(fields: List<String>) {
        // Frames with fewer than two fields get no reply at all.
        if (fields.size < 2) return
        // Kartın yaptığı gibi: erişim penceresi kapalıyken yazımlar reddedilir.
        val f = fields
        // Branches are tested in order. Any command whose first field is "3" reaches yerlesim
        // whatever its second field.
        when {
            f[0] == "1" && f[1] == "1" -> {                                // FW_READ
                reply("ULTRANS", "FW", "0.31-demo")
                reply("ULTRANS", "HW", "0.3")
            }
            f[0] == "4" && f[1] == "0" ->                                  // STATUS
                reply("APP", "STS", "MASTER", "1", "7", inMask(), "$outputMask", "12345",
                    if (!stopAckPending) "0" else "2", if (stopAckPending) "STOPPED" else "IDLE",
                    if (stopAckPending) "1" else "0", "3",
                    if (!stopAckPending) "0" else "1", "0")
            f[0] == "5" && f[1] == "1" ->                                  // BOARD_INFO
                reply("CFG", "MASTER", "1", "1", variant, "ULT-01-DEMO", "OK", "2", "1",
                    "OK", "3", "0", "0", "12345", "0")
            f[0] == "5" && f[1] == "3" ->                                  // HW_VARIANT {pencere}
                hwVariant(f)
            f[0] == "4" && f[1] == "2" ->                                  // INPUTS
                reply("APP", "IN", inMask())
            f[0] == "4" && f[1] == "1" ->                                  // OUTPUT {n, on}
                output(f)
            f[0] == "4" && f[1] == "3" -> {                                // TEST_MODE {on}
                if (f.size >= 3) {
                    val on = f[2] == "1"
                    // pencere kapalıyken TEST açılamaz
                    if (on && !windowOpen) { reply("SEC", "DENY", "10"); return }
                    testMode = on
                }
                reply("APP", "TEST", if (testMode) "1" else "0")
            }
            f[0] == "4" && f[1] == "4" -> {                                // ESTOP {clear}
                // The first request unlatches and answers 0, and later ones answer 2. Nothing in
                // this class latches it again.
                val code = if (!estopLatched) "2" else { estopLatched = false; "0" }
                reply("APP", "ESTOP", code)
            }
            f[0] == "4" && f[1] == "7" ->                                  // STOP_ACK
                ackStop()
            f[0] == "4" && f[1] == "8" ->                                  // DOOR_STATE
                gate(f.getOrNull(2)?.toIntOrNull() ?: -1)
            f[0] == "4" && f[1] == "5" ->                                  // RADAR {node}
                radar(f.getOrNull(2)?.toIntOrNull() ?: 1)
            f[0] == "4" && f[1] == "6" -> {                                // EVENT_READ {max}
                // The events list holds 7 rows, so at most 7 are sent. The count line always
                // reports the full total.
                val max = (f.getOrNull(2)?.toIntOrNull() ?: 4).coerceIn(1, 16)
                val rows = events.take(max)
                reply("EVENT", "N", "${events.size}")
                // Timestamps fall by 5000 per row: 123000, 118000, 113000, …
                rows.forEachIndexed { i, e -> reply("EVENT", "${123000L - i * 5000L}", *e.toTypedArray()) }
            }
            f[0] == "4" && f[1] == "10" ->                                 // OTA_MODE {node}
                ota(f)
            f[0] == "4" && f[1] == "14" ->                                 // OTA_FINISH (özet)
                reply("APP", "OTA", "OK")
            f[0] == "2" && f[1] == "1" -> {                                // PARAM_READ
                val id = f.getOrNull(2)?.toIntOrNull() ?: 0
                val v = params[id]
                if (v == null) reply("PARAM", "ERR", "$id", "2")
                else reply("PARAM", "R", "$id", "$v")
            }
            f[0] == "2" && f[1] == "2" -> {                                // PARAM_WRITE {id, val}
                val id = f.getOrNull(2)?.toIntOrNull() ?: 0
                // A non-numeric value is stored as 0.
                val v = f.getOrNull(3)?.toIntOrNull() ?: 0
                if (!params.containsKey(id)) reply("PARAM", "ERR", "$id", "2")
                else { params[id] = v; reply("PARAM", "W", "$id", "$v") }
            }
            f[0] == "2" && f[1] == "10" -> {                               // PARAM_LIST
                reply("PARAM", "LIST", "${params.size}")
                params.forEach { (id, v) -> reply("PARAM", "$id", "$v") }
            }
            f[0] == "3" ->                                                  // YER_*
                yerlesim(f)
            f[0] == "6" && f[1] == "1" ->                                  // LOGIN {pin}
                login(f)
            f[0] == "6" && f[1] == "2" -> {                                // LOGOUT
                sessionOpen = false
                reply("SEC", "LOGOUT", "OK")
            }
            f[0] == "6" && f[1] == "3" ->                                  // PIN_CHANGE
                changePin(f)
            f[0] == "6" && f[1] == "4" ->                                  // STATUS_REQ
                reply(
                    "SEC", "STS", "1", if (sessionOpen) "1" else "0", "$wrong",
                    if (wrong >= 3) "1" else "0", "287",
                )
            else ->
                // Tanınmayan komutlar kart gibi açıkça reddedilir.
                reply("APP", "ERR", "desteklenmiyor(demo)")
        }
    }

    // ── YER_* yerleşim komutları; kayıt companion'da (EEPROM taklidi) tutulur ──
    private suspend fun yerlesim(f: List<String>) {
        when (f.getOrNull(1)) {
            "1" -> {   // YER_READ: kayıt yoksa varsayılan düzen, varsa kayıtlı değerler
                val rec = eepromLayout
                if (rec == null) {
                    // Without a record, both widths default to parameter 1, or 300 if it is
                    // absent.
                    val w = (params[SahaLogic.PARAM_W_CM] ?: 300).toString()
                    reply("YER", "0", "1", "2", "3", "4", w, w, "600", "2", "0", "0", "1")
                } else {
                    // The nine stored values are followed by the sequence number.
                    reply(
                        "YER", "1", "${rec[0]}", "${rec[1]}", "${rec[2]}", "${rec[3]}",
                        "${rec[4]}", "${rec[5]}", "${rec[6]}", "${rec[7]}", "${rec[8]}",
                        "$eepromSeq", "0",
                    )
                }
            }
            "2" -> yerlesimWrite(f)   // YER_WRITE
            "3" -> {                                                       // YER_DEF → kaydı sil
                if (!windowOpen) { reply("SEC", "DENY", "10"); return }
                eepromLayout = null
                eepromSeq++
                reply("YER", "DEF", "$eepromSeq")
            }
            else -> reply("YER", "ERR", "5")
        }
    }

    /** YER_WRITE {n1..n4, wIn, wOut, gap, radar, yon} → YER_W / YER_ERR. */
    private suspend fun yerlesimWrite(f: List<String>) {
        if (!windowOpen) { reply("SEC", "DENY", "10"); return }
        if (f.size != 11) { reply("YER", "ERR", "1"); return }
        // Unparseable fields become -1, which the range check then refuses.
        val v = f.drop(2).map { it.toIntOrNull() ?: -1 }
        val n1 = v[0]; val n2 = v[1]; val n3 = v[2]; val n4 = v[3]
        val wIn = v[4]; val wOut = v[5]; val gap = v[6]; val radar = v[7]; val yon = v[8]
        val inRng = v.none { it < 0 } && listOf(n1, n2, n3, n4).none { it > 4 } &&
            wIn in 100..1000 && wOut in 100..1000 && gap in 50..3000 && yon in 0..1 && radar in 1..2
        if (!inRng) { reply("YER", "ERR", "1"); return }  // aralık dışı
        // Radar 1 passes the range check but is still refused, so only radar 2 can be stored.
        if (radar == 1) { reply("YER", "ERR", "7"); return }
        // Her taraf (1/2 ve 3/4) ya boş kalır ya da tam iki konum taşır; bunlardan
        // tam biri giriş (1/3) olmalı. En az bir taraf dolu olmalı (yoksa ERR 2).
        val conns = listOf(n1, n2, n3, n4)
        var activeSides = 0
        // For example, connections 1,2,0,0 and 2,1,4,3 are accepted. 1,1,0,0 is refused (two
        // inputs on one side), and 1,2,1,0 is refused (three on a side).
        for (pairs in listOf(listOf(1, 2), listOf(3, 4))) {
            val side = conns.filter { it in pairs }
            if (side.isEmpty()) continue
            activeSides++
            if (side.size != 2 || side.count { it == pairs[0] } != 1) { reply("YER", "ERR", "2"); return }
        }
        if (activeSides == 0) { reply("YER", "ERR", "2"); return }
        // All nine values are stored. The sequence grows on every successful write and on every
        // YER_DEF.
        eepromLayout = v.toIntArray()
        eepromSeq++
        reply("YER", "W", "$eepromSeq")
    }

    // ── Güvenlik komutları ──
    private suspend fun login(f: List<String>) {
        val given = f.getOrNull(2).orEmpty()
        when {
            // After three wrong PINs, even the right PIN is refused. Within this class, only a
            // hardware-variant change clears the counter once it reaches three.
            wrong >= 3 -> reply("SEC", "LOGIN", "3", "287")
            // A PIN shorter than six characters is rejected without counting as a wrong attempt.
            given.length < 6 -> reply("SEC", "LOGIN", "1")
            given != pin -> { wrong++; reply("SEC", "LOGIN", "2") }
            else -> { wrong = 0; sessionOpen = true; reply("SEC", "LOGIN", "0") }
        }
    }

    private suspend fun changePin(f: List<String>) {
        if (!sessionOpen) { reply("SEC", "DENY", "2"); return }
        val cur = f.getOrNull(2).orEmpty()
        val new = f.getOrNull(3).orEmpty()
        when {
            cur != pin -> reply("SEC", "CHG", "2")
            // The new PIN must be 6 to 8 digits. The current PIN must match exactly.
            new.length !in 6..8 || !new.all { it.isDigit() } -> reply("SEC", "CHG", "1")
            else -> { pin = new; reply("SEC", "CHG", "0") }
        }
    }

    // ── Çıkış / giriş / donanım-varyant ──
    /** Giriş bit maskesi: ESTOP mandallıyken bit0=0, çözülünce 1. */
    private fun inMask() = if (estopLatched) "2" else "3"

    private suspend fun output(f: List<String>) {
        // Out-of-range or missing channel numbers address channel 0 or 3 instead of failing.
        val n = (f.getOrNull(2)?.toIntOrNull() ?: 0).coerceIn(0, 3)
        val opVal = f.getOrNull(3)
        // Without a value the request is a plain read and skips all access checks.
        if (opVal != null) {
            // erişim kapısı (kart: SEC_DENY): pencere + oturum + test modu
            if (!windowOpen) { reply("SEC", "DENY", "10"); return }
            if (!sessionOpen) { reply("SEC", "DENY", "2"); return }
            if (!testMode) { reply("APP", "OUT", "DENY", "$n"); return }   // çıkış sürüşü yalnız TEST modunda
            val on = f[3] == "1"
            // For example, a mask of 0b0101 with n=1 on becomes 0b0111. Any value other than "1"
            // means off.
            outputMask = if (on) outputMask or (1 shl n) else outputMask and (1 shl n).inv()
        }
        val v = (outputMask shr n) and 1
        reply("APP", "OUT", "$n", "$v")
    }

    /** Donanım varyantı değişimi — 0=PF1, 1=C1. */
    private suspend fun hwVariant(f: List<String>) {
        val sel = f.getOrNull(2)?.toIntOrNull() ?: -1
        // yazma kapısı (kart: CFG_DENY): erişim penceresi açık değilse
        if (!windowOpen) { reply("CFG", "DENY", "10"); return }
        if (sel !in 0..1) { reply("CFG", "ERR", "4"); return }
        variant = if (sel == 0) "PF1" else "C1"
        eepromVariant = variant
        applyVariantDefaults(variant)
        // kart yan etkisi: yeniden başlatma → güvenli mod
        testMode = false; outputMask = 0; sessionOpen = false; wrong = 0
        windowOpen = true
        reply("CFG", "HW", variant, "REBOOT")
    }

    /**
     * Property initializers run in declaration order, and this one runs after the init block
     * above. Code placed in that block would see false here.
     */
    private var windowOpen = true   // demoda açık

    private suspend fun ackStop() {
        if (!sessionOpen) { reply("SEC", "DENY", "2"); return }
        // Once acknowledged, the stop stays cleared, so every later ACK answers 2.
        if (!stopAckPending) { reply("APP", "ACK", "2"); return }
        stopAckPending = false
        reply("APP", "ACK", "0")
    }

    // ── Kapı analizi ──
    private suspend fun gate(g: Int) {
        val w = params[SahaLogic.PARAM_W_CM] ?: 300
        when (g) {
            // A: radar 1 ve 2 ölçümü varsa genişlik = w - d1 - d2, yoksa sabit örnek
            0 -> {
                val d1 = lastRadarCm[1]
                val d2 = lastRadarCm[2]
                if (d1 != null && d2 != null) {
                    // For example, a width of 300 with d1=142 and d2=88 gives 70. Readings wider
                    // than the opening give 0.
                    val width = (w - d1 - d2).coerceAtLeast(0)
                    reply("GATE", "A", "1", "$width", "$width", "1", "0", "2")
                } else {
                    reply("GATE", "A", "1", "236", "238", "1", "0", "2")
                }
            }
            // B: radar 3 ölçümü varsa genişlik = w - d3, yoksa sabit örnek
            1 -> {
                val d3 = lastRadarCm[3]
                if (d3 != null) {
                    // For example, 300 − 205 gives 95.
                    val width = (w - d3).coerceAtLeast(0)
                    reply("GATE", "B", "1", "$width", "$width", "0", "1", "1")
                } else {
                    reply("GATE", "B", "1", "201", "198", "0", "1", "1")
                }
            }
            else -> reply("GATE", "ERR")
        }
    }

    private suspend fun radar(node: Int) {
        if (node !in 1..4) { reply("RADAR", "ERR", "$node"); return }
        if (node == 4) { reply("RADAR", "NONE", "4"); return }   // 4. düğümde radar yok
        radarTick++
        // her düğüm gerçekçi genişlik (cm) + dalgalanma; düğüm 3 arada görünmez
        val base = when (node) { 1 -> 142; 2 -> 88; else -> 205 }
        // The swing is ±14 cm around the base. Node 1 stays within 128..156.
        val w = (base + sin(radarTick / 4.0 + node) * 14).roundToInt().coerceAtLeast(5)
        // The tick is shared by all nodes, so which node-3 reads miss depends on how the queries
        // interleave. Per tick it is 3 of every 11.
        val detected = if (node == 3) radarTick % 11 !in 7..9 else true
        // Dropping the reading makes the gate B analysis fall back to its fixed sample.
        if (detected) lastRadarCm[node] = w else lastRadarCm.remove(node)
        // With 10 shots, the frequency field ranges from 60 to 90.
        val radarHit = (radarTick % 4) + 6            // 6..9 isabet
        val shots = 10
        reply("RADAR", "$node",
            "1",                              // ok
            if (detected) "1" else "0",       // detected
            if (detected) "$w" else "0",      // width_cm
            "$radarHit", "$shots",            // hit / shots
            "${radarHit * 100 / shots}",      // freq %
            "${w - 12}", "${w + 9}",          // min/max cm
            "${radarHit + 2}", "2", "10",     // qualified/min/required
        )
    }

    // ── OTA taklidi: blokları saklar, CRC'yi birleşen imaj üzerinden hesaplar ──
    private var otaNode = 0
    private var otaTotal = 0          // blok sayısı
    private var otaBlocks = booleanArrayOf()
    private var otaImage = ByteArray(0)
    private var otaVer = 0L

    /** OTA_MODE {node}: 0 kapatır, 1..4 açar, diğerleri reddedilir; parametresiz hali durum sorgusudur. */
    private suspend fun ota(f: List<String>) {
        // salt sorgu → durum yansıması
        if (f.size == 2) {
            reply(
                "APP", "OTA", "STS", if (otaNode != 0) "1" else "0", "$otaNode",
                "${otaBlocks.count { it }}", "0", "0",
            )
            return
        }
        val node = f[2].toIntOrNull() ?: -1
        when {
            node == 0 -> { otaNode = 0; reply("APP", "OTA", "CLOSE", "0") }
            node in 1..4 -> {
                otaNode = node
                // Opening resets only the received flags. The block count and image are rebuilt on
                // the next BEGIN, so until then the status reports 0 received.
                otaBlocks = booleanArrayOf()   // yeni oturum temiz başlar
                reply("APP", "OTA", "OPEN", "$node")
            }
            else -> reply("APP", "OTA", "DENY", "3")
        }
    }

    /** Gelen baytlarda ESC (0x1B) kaçışını çöz; tam kare biriktikçe işle. */
    private suspend fun drainOta() {
        // Akış parça parça gelebilir: sondaki yarım kaçış bir sonraki yazıma bırakılır.
        var i = 0
        while (i < esc.size) {
            val b = esc[i].toInt() and 0xFF
            if (b == OtaFrame.ESC) {
                // The ESC stays in the buffer because it is left in place when the consumed prefix
                // is removed below.
                if (i + 1 >= esc.size) break                    // sondaki ESC → sonrakini bekle
                when (esc[i + 1].toInt() and 0xFF) {
                    1 -> dec.add(OtaFrame.SOF.toByte())
                    2 -> dec.add(OtaFrame.ESC.toByte())
                    else -> { esc.clear(); dec.clear(); return } // bozuk kaçış → sıfırla
                }
                i += 2
            } else { dec.add(esc[i]); i++ }
        }
        esc.subList(0, i).clear()

        // kare: 8 bayt başlık (CMD@1, LEN@2, SEQ@3..4) + payload×LEN + 2 bayt kuyruk
        while (dec.size >= 10) {
            val len = dec[2].toInt() and 0xFF
            val needed = len + OtaFrame.HEADER + 2
            if (dec.size < needed) break                        // henüz tam değil → sonrakini bekle
            val cmd = dec[1].toInt() and 0xFF
            // SEQ is little-endian. For example, bytes 0x05, 0x01 give 261.
            val seq = (dec[3].toInt() and 0xFF) or ((dec[4].toInt() and 0xFF) shl 8)
            val p = ByteArray(len) { dec[OtaFrame.HEADER + it] } // payload başlıktan sonra [8]'den
            repeat(needed) { dec.removeAt(0) }
            when (cmd) {
                OtaFrame.CMD_BEGIN -> {                         // BEGIN
                    otaVer = OtaFrame.readU32(p, 0)
                    // The block count is the size divided by 64, rounded down. For example, 6400
                    // bytes give 100 blocks and a 6400-byte image.
                    otaTotal = (OtaFrame.readU32(p, 4).toInt()) / 64
                    otaBlocks = BooleanArray(otaTotal)
                    otaImage = ByteArray(otaTotal * 64)
                    raw("OTA,BEGIN,OK,$otaTotal,64")
                }
                OtaFrame.CMD_BLOCK -> {                         // DATA
                    // A SEQ at or beyond the block count is ignored without any reply. A status
                    // line goes out after every eighth block (SEQ 7, 15, 23, …).
                    if (seq < otaTotal) { otaBlocks[seq] = true
                        p.copyInto(otaImage, seq * 64)   // gerçek imaj birleşimi → CRC gerçekten eşleşir
                        if (seq % 8 == 7) raw("OTA,ST,1,${otaBlocks.count { it }},${firstMissing()},$otaTotal,$otaVer,0,${crcHex()}") }
                }
                OtaFrame.CMD_QUERY -> raw("OTA,ST,1,${otaBlocks.count { it }},${firstMissing()},$otaTotal,$otaVer,0,${crcHex()}")
                OtaFrame.CMD_FINISH -> raw("OTA,FIN,OK,${crcHex()}")
                OtaFrame.CMD_ACTIVATE -> raw("OTA,ACT,OK,$otaVer")
                OtaFrame.CMD_IDENT -> raw("OTA,ID,OK,${FirmwarePackage.familyIdOf(PRODUCT_ID)},66048,0,7936,2")
                else -> raw("OTA,PRT,ERR,5")
            }
        }
    }

    /**
     * The CRC is taken over the whole image buffer, including blocks not yet received, as 8
     * zero-padded uppercase hex digits.
     */
    private fun crcHex(): String =
        OtaHash.crc32(otaImage).toString(16).padStart(8, '0').uppercase()

    /**
     * This returns the array size when every block has arrived, so it equals the total on
     * completion.
     */
    private fun firstMissing(): Int { val k = otaBlocks.indexOfFirst { !it }; return if (k < 0) otaBlocks.size else k }

    /** Yanıt satırı → TTOOP çerçevesi olarak akışa bas. */
    private suspend fun reply(vararg fields: String) {
        // Every reply carries "green" and "INF" ahead of its own fields.
        val frame = TtoopFrame(TtoopFrame.CMD_TTOOP, listOf("green", "INF") + fields)
        _incoming.emit(TtoopEncoder.encode(frame))
    }

    /** Ham metin satırı (OTA yanıtları) → düz baytlarla. */
    private suspend fun raw(line: String) { _incoming.emit(line.encodeToByteArray()) }

    /**
     * These fields are shared by every instance in the process and survive for its lifetime. Only
     * resetEeprom restores them.
     */
    companion object {
        private const val SUBSCRIBER_WAIT_MS = 500L
        private const val PRODUCT_ID = "ULTRANS:OTA"

        /** Kalıcı varyant (kart: EEPROM) — örnekler arasında korunur. */
        private var eepromVariant = "C1"

        /** Kalıcı yerleşim kaydı; null ise varsayılan düzen okunur. */
        private var eepromLayout: IntArray? = null
        private var eepromSeq = 0

        /** Kalıcı kayıtları (varyant + yerleşim) sıfırlar. */
        fun resetEeprom() {
            eepromVariant = "C1"
            eepromLayout = null
            eepromSeq = 0
        }
    }
}
