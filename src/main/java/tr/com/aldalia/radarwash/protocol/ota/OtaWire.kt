package tr.com.aldalia.radarwash.protocol.ota

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tr.com.aldalia.radarwash.protocol.TtoopDecodeResult
import tr.com.aldalia.radarwash.protocol.TtoopDecoder
import tr.com.aldalia.radarwash.protocol.ultrans.UltraLink
import kotlin.math.min

/**
 * OTA hat bağdaştırıcısı.
 *
 * • `writePaced`: parçalar halinde yaz, parçalar arası gecikme.
 * • `onBytes`: 0xAA onaylarını say, TTOOP çerçevelerini ve düz metni ayrıştır.
 * • `isControl`/`controlGap`: kontrol komutundan önce son yazmadan itibaren boşluk bekle.
 * • `awaitAcks`: 0xAA beklemesi + eksik onay sayacı.
 *
 * TTOOP tarafı: `beforeTtoop`/`afterTtoop`/`pump`/`drainLine`.
 */
class OtaWire(
    private val link: UltraLink,
    val mode: OtaMode,
    scope: CoroutineScope,
    val timing: OtaTiming = OtaTiming.forBaud(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val parser: OtaTextParser = OtaTextParser(),
) : OtaChannel {

    // Unlimited capacity means trySend from the collector fails only after stop() closes the
    // channel, and then messages are silently lost.
    private val out = Channel<OtaText>(Channel.UNLIMITED)
    private val inbox = ArrayDeque<OtaText>()

    private val ttoop = TtoopDecoder()
    private val text = parser

    var acks = 0
        private set
    var carrierFrames = 0
        private set
    var otaFrames = 0
        private set

    /** Gönderildiği halde (zaman aşımı içinde) 0xAA onayı gelmeyen OTA çerçevesi sayısı. */
    var ackLost = 0
        private set
    private var lastTxAt = 0L     // son hatta yazma anı  (kontrol boşluğu)
    private var lastTtoopAt = 0L  // son TTOOP yazma anı  (boştayken komut boşluğu)
    private var ttoopSinceOta = true

    /** Hat kirli: sonraki kontrol komutu ya da TTOOP öncesinde boşaltılır. */
    var lineDirty = false
        private set

    // UNDISPATCHED runs the collector in the constructor's thread up to its first suspension, so
    // collection is set up before the object is returned.
    private val collector: Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        link.incoming.collect { onBytes(it, nowMs()) }
    }
    // The 50 ms tick lets the parser release text on time alone, without new bytes arriving.
    private val ticker: Job = scope.launch {
        while (true) {
            delay(50)
            emit(text.tick(nowMs()))
        }
    }

    /** Hattı kirli işaretle; sonraki kontrol komutu ya da TTOOP öncesinde boşaltılır. */
    fun markDirty() {
        lineDirty = true
    }

    private fun emit(messages: List<OtaText>) {
        for (m in messages) {
            if (m !is OtaText.Unknown) out.trySend(m)
        }
    }

    internal fun onBytes(chunk: ByteArray, now: Long) {
        val plain = ArrayList<Byte>(chunk.size)
        for (byte in chunk) {
            val b = byte.toInt() and 0xFF
            // In DIRECT mode every 0xAA byte counts as an ack and never reaches the TTOOP decoder
            // or the text parser, even inside a frame.
            if (mode == OtaMode.DIRECT && b == CARRIER_ACK) {
                acks++
                continue
            }
            val wasIn = ttoop.inFrame
            when (val res = ttoop.feed(b)) {
                is TtoopDecodeResult.Ok -> {
                    val msg = OtaText.fromFrame(res.frame)
                    if (msg != null && msg !is OtaText.Unknown) out.trySend(msg)
                }
                else -> Unit
            }
            // Çerçeve-içi baytı düz metin sanma.
            if (!wasIn && !ttoop.inFrame && b in 0x20..0x7E) plain.add(byte)
        }
        if (plain.isNotEmpty()) emit(text.feed(plain.toByteArray(), now))
    }

    /** Akıştan sıradaki iletiyi bekle; [timeoutMs] içinde gelmezse [OtaWireException]. */
    override suspend fun next(timeoutMs: Long): OtaText =
        withTimeoutOrNull(timeoutMs) { out.receive() }
            ?: throw OtaWireException("$timeoutMs ms içinde OTA yanıtı gelmedi")

    /**
     * Gelecek akışta [predicate] ile eşleşen metni bekle, eşleşmeyenleri geri sunmak üzere
     * bellekte sakla. Önce bellektekiler taranır.
     */
    suspend fun await(timeoutMs: Long, predicate: (OtaText) -> Boolean): OtaText? =
        withTimeoutOrNull(timeoutMs) {
            val itr = inbox.iterator()
            while (itr.hasNext()) {
                val m = itr.next()
                if (predicate(m)) {
                    itr.remove()
                    return@withTimeoutOrNull m
                }
            }
            while (true) {
                val m = out.receive()
                if (predicate(m)) return@withTimeoutOrNull m
                inbox.addLast(m)
                // Bounded at INBOX_MAX; the oldest unmatched message is discarded first.
                if (inbox.size > INBOX_MAX) inbox.removeFirst()
            }
            @Suppress("UNREACHABLE_CODE")
            null // döngü yalnız eşleşmeyle (return) ya da zaman aşımıyla biter
        }

    /** Bekleme YAPMADAN bellekteki ilk eşleşmeyi al (yoksa null). */
    fun findNow(predicate: (OtaText) -> Boolean): OtaText? =
        inbox.firstOrNull(predicate)

    private fun isControl(cmd: Int) = cmd in CONTROL_CMDS

    /**
     * Mantıksal tek bir OTA çerçevesini yolla; komut baytı [logical]'in ikinci baytıdır.
     * RELAY → kaçışlı gövde; DIRECT → [01][N][gövde].
     * [waitAck] (yalnız DIRECT): her başlıktan sonra 0xAA beklenir; [retries] onay gelmezse
     * başlığın kaç kez yeniden gönderileceğidir. Son denemede başlık onaysız yollanır.
     */
    @Throws(OtaWireException::class)
    suspend fun sendOta(logical: ByteArray, waitAck: Boolean = true, retries: Int = 0) {
        require(logical.size >= 2) { "mantıksal çerçeve en az 2 bayt" }
        // ttoopSinceOta starts true, so the first OTA frame also waits idleGapMs after the last
        // TTOOP.
        if (ttoopSinceOta) idleGap()           // son TTOOP'tan sonra boşluk bekle
        val cmd = logical[1].toInt() and 0xFF
        if (isControl(cmd)) {
            // Draining only waits and writes nothing, so the control gap below still counts from
            // the last real write.
            if (lineDirty) drainLine()         // önce kirli hattı boşalt, sonra kontrol
            controlGap()
        }
        val esc = OtaFrame.escape(logical)
        if (mode == OtaMode.RELAY) {
            writePaced(esc)                    // başlıksız, yalnız kaçışlı gövde
        } else {
            if (esc.size !in 1..255) throw OtaWireException(
                "kaçışlı çerçeve taşıyıcı N alanına sığmıyor (${esc.size} B)"
            )
            val header = byteArrayOf(CARRIER_HDR, esc.size.toByte())
            var attempt = 0
            while (true) {
                // Header is sent without waiting when waitAck is false, or on the last try when
                // retries > 0. Example: retries = 2 waits for 0xAA after attempts 0 and 1, then
                // writes attempt 2 blind and sends the body anyway.
                val blindHeader = !(waitAck && (retries <= 0 || attempt != retries))
                if (blindHeader && !waitAck) {
                    writePaced(header)
                    break
                }
                val a0 = acks
                writePaced(header)
                if (blindHeader) break
                awaitAcks(1, timing.ackTimeoutMs, since = a0)
                if (acks != a0) break         // başlık onaylandı
                // Reached only when retries <= 0, because with retries > 0 the last attempt is
                // blind. So one missing ack throws at once.
                if (attempt >= retries) throw OtaWireException(
                    "OTA çerçevesi için 0xAA onayı gelmedi (başlık reddedildi)"
                )
                pump(timing.drainMs)
                attempt++
            }
            writePaced(esc)
        }
        // Counters change only after the body is written; a thrown exception leaves them
        // untouched.
        carrierFrames++
        otaFrames++
        ttoopSinceOta = false
    }

    /** Beklenen 0xAA onaylarını topla; [since] = başlamadan önceki sayım. */
    suspend fun awaitAcks(expected: Int, timeoutMs: Long = OtaTiming.ACK_COLLECT_MS, since: Int = acks): Int {
        val deadline = nowMs() + timeoutMs
        // Polls every 5 ms; acks is updated by the collector, not here.
        while (acks - since < expected) {
            val left = deadline - nowMs()
            if (left <= 0) break
            delay(min(OtaTiming.ACK_POLL_MS, left))
        }
        val got = acks - since
        if (got < expected) {
            // Only the shortfall is added; expected 3, got 1 adds 2.
            ackLost += expected - got // eksik onay: sayaç + kirli hat bayrağı
            lineDirty = true
        }
        return got
    }

    /** TTOOP öncesi: kirli hattı boşalt, kontrol boşluğunu bekle. */
    suspend fun beforeTtoop() {
        if (lineDirty) drainLine()
        controlGap()
    }

    /** TTOOP gönderiminden sonra çağrılır. */
    fun afterTtoop() {
        val now = nowMs()
        // TTOOP bytes are written outside writePaced, so both timestamps must be set here for the
        // gaps to hold.
        lastTxAt = now
        lastTtoopAt = now
        ttoopSinceOta = true
    }

    /** [ms] sıfırdan büyükse o kadar bekle. */
    suspend fun pump(ms: Long) {
        if (ms > 0) delay(ms)
    }

    /** drainMs kadar bekleyip kirli hat bayrağını temizle. */
    suspend fun drainLine() {
        pump(timing.drainMs)
        lineDirty = false
    }

    /** resyncBytes kadar sıfır baytı yaz, resyncWaitMs bekle, ardından 100 ms pompala. */
    suspend fun resync() {
        writePaced(ByteArray(timing.resyncBytes))
        delay(timing.resyncWaitMs)
        pump(100)
    }

    /** Toplayıcıyı ve zamanlayıcıyı iptal et, kanalı kapat. */
    fun stop() {
        collector.cancel()
        ticker.cancel()
        out.close()
    }

    private suspend fun idleGap() {
        val wait = timing.idleGapMs - (nowMs() - lastTtoopAt)
        if (wait > 0) delay(wait)
    }

    private suspend fun controlGap() {
        val wait = timing.controlGapMs - (nowMs() - lastTxAt)
        if (wait > 0) delay(wait)
    }

    private suspend fun writePaced(data: ByteArray) {
        if (data.isEmpty()) return
        var i = 0
        while (i < data.size) {
            val end = min(i + timing.chunkBytes, data.size)
            link.write(data.copyOfRange(i, end))
            lastTxAt = nowMs()
            // Pause is proportional to the chunk length. With chunkBytes = 16 and chunkGapMs = 20,
            // a final 8-byte chunk waits 10 ms. Integer division can round a short tail down to 0.
            val duration = timing.chunkGapMs * (end - i) / timing.chunkBytes
            if (duration > 0) delay(duration)
            i = end
        }
    }

    companion object {
        /** Öncesinde kontrol boşluğu beklenen OTA komutları. */
        val CONTROL_CMDS = intArrayOf(
            OtaFrame.CMD_IDENT,
            OtaFrame.CMD_BEGIN,
            OtaFrame.CMD_QUERY,
            OtaFrame.CMD_FINISH,
            OtaFrame.CMD_ACTIVATE,
            OtaFrame.CMD_CANCEL,
        )

        const val CARRIER_HDR: Byte = 1
        const val CARRIER_ACK = 170

        private const val INBOX_MAX = 128
    }
}
