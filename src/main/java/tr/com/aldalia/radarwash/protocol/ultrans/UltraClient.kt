/*
 * Sends commands over an `UltraLink` one at a time and gathers the replies that belong to each
 * command. The `pump` coroutine starts in the constructor and hands each item from `link.incoming`
 * to an `UltraFrameCollector` bound to this client. `exchange` holds the mutex and publishes an
 * `Active` record with a new generation number and its own inbox channel; `deliver` sends matching
 * frames into that inbox and adds every other frame to `unsolicited`. The typed methods build on
 * `exchange` or `expectOne`, and the login-related calls keep `session` up to date.
 * `onDisconnected` clears routing and session state, and `close` stops the pump.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tr.com.aldalia.radarwash.protocol.BleFraming
import tr.com.aldalia.radarwash.protocol.TtoopDecodeResult
import tr.com.aldalia.radarwash.protocol.TtoopDecoder
import tr.com.aldalia.radarwash.protocol.TtoopEncoder
import tr.com.aldalia.radarwash.protocol.TtoopFrame

/**
 * BLE istemcisi. Aynı anda yalnızca tek bir exchange çalışır (mutex): `active` o anda
 * beklenen `UltraExpect`'i tutar ve `deliver` yalnızca onunla eşleşen kartları bu
 * exchange'e iletir; geri kalanlar `unsolicited` listesine düşer.
 */
class UltraClient(
    private val link: UltraLink,
    scope: CoroutineScope,
    /** Oturum zamanlaması için zaman kaynağı (testte sahte saat verilebilir). */
    internal val nowMs: () -> Long = UltraClientNowMs,
    private val retryDelayMs: Long = RETRY_DELAY_MS,
    private val writeChunkBytes: Int = BleFraming.DEFAULT_ATT_PAYLOAD,
) {
    /** Raporlanmış oturum durumu. Güvenlik kararı DEĞİL — arayüz için ipucu;
     *  karar cihazın red koduna (SEC,DENY,2) aittir. */
    data class SessionState(
        val open: Boolean = false,
        val openedAtMs: Long? = null,
        val locked: Boolean = false,
        val lockRemainingS: Int? = null,
    ) {
        /** 30 dk mutlak sınırdan kalan süre; oturum açık değilse null. */
        fun remainingMs(now: Long): Long? =
            openedAtMs?.let { UltraClient.ABSOLUTE_CAP_MS - (now - it) }
        /**
         * Returns false for a closed session because `remainingMs` is then null. Example:
         * openedAtMs 0 and now 1_800_000 give a remaining time of 0, so the session is expired.
         */
        fun expired(now: Long): Boolean = remainingMs(now)?.let { it <= 0 } == true
    }

    /**
     * One record per exchange that links the expected reply pattern to that exchange's private
     * inbox. `generation` is copied into every `Delivery` sent to it.
     */
    internal class Active(
        val generation: Long,
        val expect: UltraExpect,
        val channel: Channel<Delivery>,
    )
    /**
     * Carries both the parsed reply and the raw fields, so the trace can report the frames exactly
     * as they arrived.
     */
    internal class Delivery(val generation: Long, val reply: UltraReply, val fields: List<String>)

    /** Başarıyla tamamlanan her exchange'in komut etiketini ve ham yanıt alanlarını bildirir. */
    fun interface ExchangeTrace {
        /**
         * `resp` holds one field list per collected reply, in the order the replies arrived.
         */
        fun onExchange(cmd: String, resp: List<List<String>>)
    }
    /**
     * Volatile because it may be set from any thread and is read at the end of every successful
     * exchange.
     */
    @Volatile var trace: ExchangeTrace? = null
    /**
     * Wraps the lambda in the fun interface and replaces any trace set before.
     */
    fun setTrace(f: (cmd: String, resp: List<List<String>>) -> Unit) { trace = ExchangeTrace(f) }

    /**
     * Written only by the login, logout, PIN-status and disconnect paths. Other commands never
     * change it.
     */
    private val _session = MutableStateFlow(SessionState())
    val session: StateFlow<SessionState> = _session.asStateFlow()

    /**
     * `deliver` keeps this list to at most UNSOLICITED_MAX entries.
     */
    private val _unsolicited = MutableStateFlow<List<String>>(emptyList())
    /** Bekleyen bir exchange'e ait olmayan kartlar — yutulmak yerine görünür kılınır. */
    val unsolicited: StateFlow<List<String>> = _unsolicited.asStateFlow()

    /**
     * With 256 extra slots and DROP_OLDEST, emitting never suspends. A slow collector loses the
     * oldest frames instead of stalling the producer.
     */
    internal val _frames = MutableSharedFlow<TtoopFrame>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /** Çözülen tüm TTOOP kareleri ham olarak yayınlanır; abonelikten önceki kareler kaybolur. */
    val frames: SharedFlow<TtoopFrame> = _frames.asSharedFlow()

    /**
     * `onDisconnected` resets it, so partial bytes from a dropped connection are not joined with
     * data from the next one.
     */
    internal val reassembler = BleFraming.Reassembler()
    /**
     * Serialises `exchange`: only the holder of this lock sets `active` and `generation`.
     */
    private val mutex = Mutex()

    /**
     * Volatile because `deliver` reads it from the pump coroutine while `exchange` sets and clears
     * it under the mutex.
     */
    @Volatile private var active: Active? = null
    /**
     * Changed only inside the mutex, so it needs no volatile.
     */
    private var generation = 0L
    // Çözülemeyen kareler sessizce yutulmasın diye sayılır.
    @Volatile var crcErrors = 0
        internal set

    /**
     * Runs until `close` cancels it or the given scope is cancelled.
     */
    private val pump: Job = scope.launch {
        link.incoming.collect(UltraFrameCollector(this@UltraClient))
    }

    /**
     * Reads `active` once into a local, so the match and the send use the same exchange even if
     * `active` changes meanwhile. With DROP_OLDEST the send fails only when the inbox is closed.
     * In that case the frame falls through to `unsolicited`.
     */
    internal fun deliver(frame: TtoopFrame) {
        val reply = UltraReply.parse(frame)
        val a = active
        if (a != null && a.expect.matches(frame) &&
            a.channel.trySend(Delivery(a.generation, reply, frame.fields)).isSuccess) return
        // Raw replies are shown as their fields joined by commas; every other reply type uses its
        // `toString`.
        val line = when (reply) {
            is UltraReply.Raw -> reply.fields.joinToString(",")
            else -> reply.toString()
        }
        // Appends, then keeps only the newest UNSOLICITED_MAX lines. Example: with 200 lines
        // stored, adding one drops the oldest.
        _unsolicited.value = (_unsolicited.value + line).takeLast(UNSOLICITED_MAX)
    }

    /** Bağlantı düştü: bekleyen exchange kapatılır, oturum durumu sıfırlanır. */
    fun onDisconnected() {
        // Once the inbox is closed, any `deliver` still in progress fails its send and records the
        // frame as unsolicited.
        active?.channel?.close()
        active = null
        reassembler.reset()
        // The session returns to the defaults: closed and unlocked, with no timestamps.
        _session.value = SessionState()
    }

    /**
     * Unlike `onDisconnected`, this leaves `session` and the reassembler as they are.
     */
    fun close() {
        pump.cancel()
        active?.channel?.close()
        active = null
    }

    /**
     * Komutu gönderir ve [done] doyana kadar eşleşen yanıtları toplar; her yanıt için
     * [timeoutMs] beklenir.
     *
     * [retryable]=true → ilk zaman aşımında aynı komut bir kez yeniden gönderilir.
     * Son zaman aşımında [onTimeout] o ana kadar toplananlarla çağrılır.
     */
    suspend fun exchange(
        bytes: ByteArray,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        retryable: Boolean = false,
        onTimeout: ((List<UltraReply>) -> Unit)? = null,
        /** false → [bytes] çıplak `a,b,…` komut metnidir; burada TTOOP çerçevesine sarılır. */
        alreadyFramed: Boolean = true,
        done: (List<UltraReply>) -> Boolean,
    ): List<UltraReply> = mutex.withLock {
        // Unframed input is decoded as UTF-8 and split at every comma, so the text "A,B" becomes
        // the two encoder fields A and B.
        val bytes = if (alreadyFramed) bytes else TtoopEncoder.encode(*bytes.decodeToString().split(',').toTypedArray())
        // Pre-increment, so the first exchange gets generation 1.
        val gen = ++generation
        // The pattern comes from the final framed bytes, so a resend waits for the same replies.
        val expect = UltraCommand.expectedFor(bytes)
        // A new inbox per exchange. If more than ACTIVE_CAPACITY (64) replies arrive unread, the
        // oldest ones are dropped.
        val inbox = Channel<Delivery>(capacity = ACTIVE_CAPACITY, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val req = Active(gen, expect, inbox)
        // Set before the first write so that a reply arriving during the write is still routed to
        // this exchange.
        active = req
        try {
            writeFrames(bytes)
            val collected = mutableListOf<UltraReply>()
            val collectedFields = mutableListOf<List<String>>()
            // Counts transmissions. A retry happens only while this is 1, so the command is sent
            // at most twice.
            var sent = 1
            while (true) {
                // The timeout applies to each reply and restarts on every pass. Example: replies
                // arriving every 2.9 s with a 3 s timeout keep the loop going for longer than 3 s
                // in total.
                val d = withTimeoutOrNull(timeoutMs) { receiveNext(req) }
                if (d == null) {
                    // Replies gathered before the resend are kept. After `retryDelayMs` the
                    // command is written again and a fresh per-reply wait begins.
                    if (retryable && sent == 1) {
                        sent++
                        delay(retryDelayMs)
                        writeFrames(bytes)
                        continue
                    }
                    // Receives the working list itself. Nothing is added to it after this point,
                    // because the next line throws.
                    onTimeout?.invoke(collected)
                    throw UltraTimeoutException(
                        "kart ${timeoutMs} ms içinde yanıt vermedi" +
                            if (retryable) " (1 yeniden deneme yapıldı)" else ""
                    )
                }
                if (d.generation != gen) continue // önceki bir exchange'den kalan geç yanıt
                collected += d.reply
                collectedFields += d.fields
                // `done` sees the whole list after each addition, so a condition can depend on
                // earlier replies, such as a header.
                if (done(collected)) break
            }
            // Yalnızca başarıyla tamamlanan exchange'ler ize düşer.
            trace?.onExchange(commandLabel(bytes), collectedFields)
            collected
        } finally {
            // Runs on success, on timeout, on error and on cancellation, so a later frame never
            // reaches a finished exchange.
            active = null
            inbox.close()
        }
    }

    /** Gönderilen komutu iz için etiketler ("[A,B] [C]"); çözülemezse "?". */
    private fun commandLabel(bytes: ByteArray): String {
        val sb = StringBuilder()
        // A new decoder, so the label cannot take state from the decoder used for incoming
        // traffic. Results that are not `Ok` are skipped.
        val dec = TtoopDecoder()
        for (r in dec.feedAll(bytes)) {
            if (r is TtoopDecodeResult.Ok) {
                if (sb.isNotEmpty()) sb.append(' ')
                sb.append('[').append(r.frame.fields.joinToString(",")).append(']')
            }
        }
        // "?" is returned only when not one complete frame could be decoded.
        return if (sb.isEmpty()) "?" else sb.toString()
    }

    private suspend fun writeFrames(bytes: ByteArray) {
        // Chunks are written one after another, and each write finishes before the next one
        // starts.
        for (chunk in BleFraming.chunk(bytes, writeChunkBytes)) link.write(chunk)
    }

    suspend fun expectOne(
        bytes: ByteArray,
        retryable: Boolean = true,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): UltraReply {
        // The exchange ends at the first reply, so `first()` always has an element. The default
        // here is retryable, unlike in `exchange`.
        val r = exchange(bytes, timeoutMs, retryable) { it.isNotEmpty() }.first()
        when {
            // 2 → PIN oturumu açık değil; 10 → bakım penceresi kapalı; diğer her red
            // "bu porttan kullanılamaz".
            r is UltraReply.PortDenied && r.code == 2 ->
                throw UltraAuthRequiredException(
                    "PIN oturumu gerekli (SEC,DENY,2)"
                )
            // Checked after the code-2 case, so each denial code is mapped to exactly one
            // exception.
            r is UltraReply.PortDenied && r.code == UltraCodes.WINDOW_DENY_CODE ->
                throw UltraProtocolException(
                    "Bakım penceresi kapalı: kartı kapatıp açın, 10 dk içinde tekrar deneyin (SEC,DENY,10)"
                )
            // Catches every other denial code.
            r is UltraReply.PortDenied ->
                throw UltraProtocolException(
                    "komut bu porttan kullanılamaz (SEC,DENY,${r.code}) — yalnız UART1"
                )
            // A login reply updates the session even when it arrives through `expectOne`.
            r is UltraReply.LoginResult -> trackLogin(r)
            else -> {}
        }
        return r
    }

    /** PIN doğrulama sonucunu oturum durumuna çevirir. */
    private fun trackLogin(r: UltraReply.LoginResult) {
        // PIN_OK starts the 30-minute countdown from `nowMs`. PIN_LOCKED stores the remaining lock
        // time. Any other code resets the session to closed.
        _session.value = when (r.code) {
            UltraCodes.PIN_OK -> SessionState(open = true, openedAtMs = nowMs())
            UltraCodes.PIN_LOCKED -> SessionState(locked = true, lockRemainingS = r.lockRemainingS)
            else -> SessionState()
        }
    }

    // ---- Tipli komut yüzeyi ---------

    suspend fun banner(): List<UltraReply> =
        exchange(
            UltraCommand.banner(),
            retryable = true,
            done = BannerSizeAtLeastTwo,
        )

    /**
     * Any reply of another type becomes a protocol error whose message contains that reply.
     */
    suspend fun status(): UltraReply.SystemStatus =
        expectOne(UltraCommand.status()).let {
            it as? UltraReply.SystemStatus
                ?: throw UltraProtocolException("APP,STS beklenirken $it geldi")
        }

    suspend fun cfg(): UltraReply = expectOne(UltraCommand.cfgRead())

    /**
     * Not retried, so a timeout never causes the command to be sent twice.
     */
    suspend fun setHwVariant(src: Int, timeoutMs: Long = DEFAULT_TIMEOUT_MS): UltraReply =
        expectOne(UltraCommand.hwVariant(src), retryable = false, timeoutMs = timeoutMs)

    suspend fun readParam(id: Int): UltraReply.ParamValue =
        expectOne(UltraCommand.paramRead(id)).let {
            it as? UltraReply.ParamValue
                ?: throw UltraProtocolException("PARAM,R beklenirken $it geldi")
        }

    suspend fun writeParam(id: Int, value: Int): UltraReply =
        expectOne(UltraCommand.paramWrite(id, value), retryable = false)

    /** Parametre tablosunu toplar. Zaman aşımında başlık gelmişse kısmi tablo döner. */
    suspend fun paramTable(timeoutMs: Long = 5_000L): ParamTable {
        // Filled only through `onTimeout`. It stays empty if the exchange completes or fails in
        // another way.
        var partial: List<UltraReply> = emptyList()
        val replies = try {
            exchange(
                UltraCommand.paramList(), timeoutMs, retryable = true,
                onTimeout = { partial = it },
                done = { rs ->
                    val header = rs.firstOrNull { it is UltraReply.ParamListHeader } as? UltraReply.ParamListHeader
                    header != null && rs.count { it is UltraReply.ParamValue } >= header.count
                },
            )
        } catch (e: UltraTimeoutException) {
            // A partial list without a header gives no count to measure against, so the timeout is
            // passed on to the caller.
            if (partial.none { it is UltraReply.ParamListHeader }) throw e
            partial
        }
        // A LinkedHashMap keeps ids in the order first seen. A repeated id overwrites its value
        // but keeps its place, while `done` counts it twice.
        val values = LinkedHashMap<Int, Int>(replies.size)
        for (r in replies) {
            if (r is UltraReply.ParamValue) values[r.id] = r.value
        }
        // In the partial case this count can be larger than the number of values actually
        // collected.
        val announced =
            (replies.firstOrNull { it is UltraReply.ParamListHeader } as? UltraReply.ParamListHeader)?.count ?: 0
        return ParamTable(values, announced)
    }

    /**
     * A reply of any other type, or a null mask, becomes a protocol error.
     */
    suspend fun inputs(): Int = (expectOne(UltraCommand.inputs()) as? UltraReply.InputMask)?.mask
        ?: throw UltraProtocolException("APP,IN beklenirken biçim dışı yanıt")

    suspend fun readOutput(index: Int): UltraReply = expectOne(UltraCommand.outputRead(index))

    suspend fun writeOutput(index: Int, on: Boolean): UltraReply =
        expectOne(UltraCommand.outputWrite(index, on), retryable = false)

    suspend fun testMode(): UltraReply.TestModeState =
        expectOne(UltraCommand.testModeRead()) as? UltraReply.TestModeState
            ?: throw UltraProtocolException("APP,TEST beklenirken biçim dışı yanıt")

    suspend fun setTestMode(on: Boolean): UltraReply =
        expectOne(UltraCommand.testMode(on), retryable = false)

    suspend fun estopClear(): UltraReply.EstopResult =
        expectOne(UltraCommand.estopClear(), retryable = false) as? UltraReply.EstopResult
            ?: throw UltraProtocolException("APP,ESTOP beklenirken biçim dışı yanıt")

    /**
     * Readings with `have` false are collected but do not end the exchange. Example:
     * [reading(have=false), reading(have=true)] returns the second one. A non-reading reply also
     * ends the exchange and then fails the cast below.
     */
    suspend fun radar(node: Int): UltraReply.RadarReading {
        val reply = exchange(
            UltraCommand.radar(node),
            retryable = true,
            // Bir kayıt yokken ("have" 0) gelen okuma atlanır; geçerli okuma beklenir ve döner.
            done = { rs -> rs.any { r -> r !is UltraReply.RadarReading || r.have } },
        ).last()
        return reply as? UltraReply.RadarReading
            ?: throw UltraProtocolException("RADAR yanıtı düğüm $node için okunamadı: $reply")
    }

    suspend fun ackStop(): UltraReply.AckResult =
        expectOne(UltraCommand.ackStop(), retryable = false) as? UltraReply.AckResult
            ?: throw UltraProtocolException("APP,ACK beklenirken biçim dışı yanıt")

    suspend fun gate(gate: Int): UltraReply =
        expectOne(UltraCommand.gate(gate))

    /**
     * Calls `exchange` directly, so denial replies come back as ordinary replies and are not
     * turned into exceptions.
     */
    suspend fun layoutRead(): UltraReply =
        exchange(UltraCommand.layoutRead(), retryable = true, done = { it.isNotEmpty() }).first()

    suspend fun layoutWrite(n1: Int, n2: Int, n3: Int, n4: Int, wIn: Int, wOut: Int, gap: Int, radar: Int, yon: Int): UltraReply =
        expectOne(UltraCommand.layoutWrite(n1, n2, n3, n4, wIn, wOut, gap, radar, yon), retryable = false)

    suspend fun layoutFactory(): UltraReply =
        expectOne(UltraCommand.layoutFactory(), retryable = false)

    suspend fun events(count: Int = 8): Pair<Int, List<UltraReply.EventEntry>> {
        val rs = exchange(
            UltraCommand.events(count), 5_000L, retryable = true,
            done = EventsCountReached(count),
        )
        // If the first reply is not a header, the total is 0. The entries are still taken from all
        // replies.
        val header = rs.firstOrNull() as? UltraReply.EventHeader ?: UltraReply.EventHeader(0)
        return header.total to rs.filterIsInstance<UltraReply.EventEntry>()
    }

    // --- OTA

    suspend fun otaStatus(): UltraReply.OtaStatus =
        expectOne(UltraCommand.otaStatus(), retryable = true) as? UltraReply.OtaStatus
            ?: throw UltraProtocolException("APP,OTA,STS beklenirken biçim dışı yanıt")

    suspend fun otaOpen(node: Int): UltraReply =
        expectOne(UltraCommand.otaOpen(node), retryable = false)

    suspend fun otaClose(): UltraReply =
        expectOne(UltraCommand.otaClose(), retryable = false)

    suspend fun enterBootloader(timeoutMs: Long = 2_000L): UltraReply =
        expectOne(UltraCommand.enterBootloader(), retryable = false, timeoutMs = timeoutMs)

    // --- PIN oturumu. `session` yalnızca ipucu; karar cihazın red koduna (SEC,DENY,2) aittir.

    suspend fun login(pin: String): UltraReply.LoginResult {
        // Bypasses `expectOne`, so a denial is not mapped here. If any other reply comes before
        // the login result, it is first in the list and the cast below throws.
        val r = exchange(UltraCommand.login(pin), retryable = false,
            done = { it.any { reply -> reply is UltraReply.LoginResult } }).first()
        val result = r as? UltraReply.LoginResult
            ?: throw UltraProtocolException("SEC,LOGIN beklenirken $r geldi")
        trackLogin(result)
        return result
    }

    /**
     * Runs only when a reply arrives that is not a denial, because `expectOne` throws on denials.
     * Any such reply closes the session here.
     */
    suspend fun logout(): UltraReply = expectOne(UltraCommand.logout()).also {
        _session.value = SessionState()
    }

    suspend fun pinStatus(): UltraReply.PinStatus {
        val s = expectOne(UltraCommand.pinStatus()) as? UltraReply.PinStatus
            ?: throw UltraProtocolException("SEC,STS beklenirken biçim dışı yanıt")
        // An open session keeps its existing `openedAtMs`, so polling the status does not restart
        // the 30-minute countdown. A closed session clears it.
        _session.value = _session.value.copy(
            open = s.sessionOpen,
            openedAtMs = if (s.sessionOpen) (_session.value.openedAtMs ?: nowMs()) else null,
            locked = s.locked,
            lockRemainingS = s.lockRemainingS,
        )
        return s
    }

    /** PIN değiştirir; açık oturum gerektirir. */
    suspend fun changePin(oldPin: String, newPin: String): UltraReply.PinChangeResult {
        // Maps denials itself so that code 2 gets a message specific to changing the PIN.
        val r = exchange(
            UltraCommand.pinChange(oldPin, newPin), retryable = false,
            done = { it.isNotEmpty() },
        ).first()
        return when {
            r is UltraReply.PortDenied && r.code == 2 ->
                throw UltraAuthRequiredException("PIN değiştirmek için oturum gerekli")
            r is UltraReply.PortDenied ->
                throw UltraProtocolException(
                    "PIN değiştirme bu porttan kullanılamaz (SEC,DENY,${r.code})"
                )
            r is UltraReply.PinChangeResult -> r
            else -> throw UltraProtocolException(
                "SEC,CHG beklenirken $r geldi"
            )
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 3_000L
        const val RETRY_DELAY_MS = 500L
        /**
         * The inbox size used for each exchange in `exchange`.
         */
        const val ACTIVE_CAPACITY = 64
        const val PIN_MIN_DIGITS = 6
        const val PIN_MAX_DIGITS = 8
        // Cihazdaki mutlak oturum sınırı: 30 dk.
        const val ABSOLUTE_CAP_MS = 30 * 60 * 1000L
        /**
         * The upper limit for the `unsolicited` list.
         */
        const val UNSOLICITED_MAX = 200

        /** PIN biçimini denetler: 6–8 rakam. Geçerliyse null, değilse hata metni. */
        fun validatePinFormat(pin: String): String? = when {
            // Length is checked before content, so "12ab" gets the too-short message.
            pin.length < PIN_MIN_DIGITS -> "PIN en az $PIN_MIN_DIGITS hane olmalı"
            pin.length > PIN_MAX_DIGITS -> "PIN en fazla $PIN_MAX_DIGITS hane olabilir"
            // `isDigit` also accepts Unicode digits beyond ASCII 0–9.
            !pin.all { it.isDigit() } -> "PIN yalnız rakam içermeli"
            else -> null
        }
    }
}
