/*
 * Runs a firmware update against a board over an OtaWire. It enters the bootloader through the
 * optional gate, then checks identity, announces the image, streams 64-byte blocks in windows and
 * chunks, and repairs gaps the board reports. It then finishes with a CRC compare and activates
 * the new firmware. Progress, the last wire error and the relay flag are shared across steps, and
 * every stage turns a missing or wrong reply into OtaOutcome.Failed. The stages must run in this
 * order, because each one relies on the board state the previous one set up. When a gate is
 * present and the link is direct, the engine finally polls the gate until it reports the new
 * version.
 */
package tr.com.aldalia.radarwash.protocol.ota

/**
 * OTA uçtan uca akışı: IDENT → BEGIN → BLOCKS (onarım turu dahil) → FINISH → ACTIVATE, ardından
 * kapı varsa sürüm doğrulaması.
 *
 *   IDENT    → kimlik: familyId uyuyor mu (uymuyorsa HİÇBİR flash yazımı yok) + uygulama alanı sınırı.
 *   BEGIN    → sürüm/uzunluk/crc/aile bildirilir; kart blok sayısını ve boyutunu onaylar.
 *   BLOCKS   → pencereli gönderim + her parça sonunda karttan durum yoklaması (QUERY), sonra eksik onarımı.
 *   FINISH   → kartın hesapladığı CRC32 uygulamanınkiyle karşılaştırılır.
 *   ACTIVATE → kart ACT,OK dedikten sonra kısa bir pencerede geç ERR beklenir.
 *   sonra    → kapı varsa (relay değilse) kapıdan okunan sürümle doğrulama.
 */
class OtaEngine(
    private val wire: OtaWire,
    private val gate: OtaGate? = null,
    private val windowBlocks: Int = WINDOW,
    private val chunkBlocks: Int = CHUNK,
    private val resume: Boolean = true,
    private val postTimeoutMs: Long = POST_TIMEOUT_MS,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /** Son tel hatası; QUERY başarısızlığında gerekçe olarak gösterilir. */
    private var wireError: String? = null

    // Relay mode skips three things: bootloader entry through the gate, per-window ACK waits, and
    // post-activation version checks.
    private val relay: Boolean get() = wire.mode == OtaMode.RELAY

    /** OTA uçtan uca. [onProgress] her pencere ve durum yoklamasında çağrılır; [shouldCancel] döngü başlarında sorulur. */
    suspend fun update(
        pkg: FirmwarePackage,
        onProgress: (OtaProgress) -> Unit = {},
        shouldCancel: () -> Boolean = { false },
    ): OtaOutcome {
        // Counts only whole 64-byte blocks; for example, a 4096-byte image gives 64 blocks, and
        // the board must confirm exactly this count at BEGIN.
        val nblk = pkg.image.size / 64
        if (nblk == 0) return OtaOutcome.Failed(OtaStage.BEGIN, "imaj boş")
        val t0 = nowMs()
        var stage = OtaStage.IDENT

        // ── Bootloader'a giriş (yalnız doğrudan bağlantıda); relay'de kısa boşaltma.
        if (!relay) {
            // Only the decisive answers end the update here; Ok waits ENTER_SETTLE_MS before
            // talking to the bootloader.
            when (val enter = enterBootloader()) {
                is OtaEnter.Ok -> wire.pump(ENTER_SETTLE_MS)              // BL açıldı; hat otursun
                is OtaEnter.Denied -> {
                    // A deny code gets its specific text; without a code, the generic deny text is
                    // used.
                    val txt = enter.code?.let { UltraCodesText.deny(it) } ?: UltraCodesText.denyGeneric()
                    return OtaOutcome.Failed(OtaStage.IDENT, txt, enter.code)
                }
                is OtaEnter.Refused -> return OtaOutcome.Failed(OtaStage.IDENT, refusalText(enter.word))
                OtaEnter.Silent -> Unit // sessiz ≠ başarı: karar kimlik yanıtına kalır (aşağıda)
            }
            // Resynchronises the wire after the bootloader switch so that IDENT starts on a clean
            // stream.
            wire.resync()
        } else {
            // On a relay there is no gate step, only a brief pump so that pending input is
            // processed first.
            wire.pump(RELAY_SETTLE_MS)
        }

        // ── IDENT: aile ve uygulama alanı kontrolü; uyuşmazlıkta hiçbir flash yazımı yapılmaz.
        send(OtaFrame.ident(), stage)?.let { return it }
        // Any reply that is not an Ident, or no reply within IDENT_WAIT_MS, becomes null and fails
        // the IDENT stage.
        val ident = wire.await(IDENT_WAIT_MS) { it is OtaText.Ident } as? OtaText.Ident
            ?: return OtaOutcome.Failed(
                OtaStage.IDENT, if (relay) "hedef düğüm BL'e geçmedi (kimlik yanıtı yok)"
                else "kart BL'de değil (kimlik yanıtı yok) — makine boşta mı, çıkışlar kapalı mı?"
            )
        // The family check comes before BEGIN, so a mismatched board never receives a write
        // command.
        if (ident.familyId != pkg.familyId) {
            return OtaOutcome.Failed(
                OtaStage.IDENT,
                "KART BAŞKA AİLE: kart 0x${hex4(ident.familyId)}, imaj 0x${hex4(pkg.familyId)} " +
                    "— hiçbir flash yazımı yapılmadı"
            )
        }
        // Example: appMax 65536 with a 70000-byte image fails here, while appMax 0 lets any length
        // through.
        if (ident.appMax >= 1 && ident.appMax < pkg.length) { // appMax 0 ise sınır denetlenmez
            return OtaOutcome.Failed(
                OtaStage.IDENT,
                "imaj kartın uygulama alanına sığmıyor (kart ${ident.appMax} B < imaj ${pkg.length} B)"
            )
        }

        // ── BEGIN: sürüm, uzunluk, CRC32 ve aile bildirilir; kart blok sayısını ve boyutunu onaylar.
        stage = OtaStage.BEGIN
        send(
            OtaFrame.begin(pkg.version, pkg.length, pkg.crc32, pkg.familyId), stage
        )?.let { return it }
        // Waits up to BEGIN_WAIT_MS; the branches below sort the result into error, relay error,
        // no reply or success.
        val begin = wire.await(BEGIN_WAIT_MS) { it is OtaText.BeginOk || it is OtaText.BeginErr }
        if (begin is OtaText.BeginErr) {
            return OtaOutcome.Failed(OtaStage.BEGIN, OtaErrorCodes.userText(begin.code), begin.code)
        }
        if (begin is OtaText.RelayError) {
            return OtaOutcome.Failed(OtaStage.BEGIN, begin.text, begin.code)
        }
        // Any other result counts as no reply.
        if (begin !is OtaText.BeginOk) {
            // Yanıt yoksa tamponda bekleyen relay hatası varsa gerekçe olarak gösterilir.
            val prt = wire.findNow { it is OtaText.RelayError } as? OtaText.RelayError
            val text = prt?.let { "BEGIN çerçevesi karta ulaşmadı: ${it.text}" } ?: "BEGIN yanıtı yok"
            return OtaOutcome.Failed(OtaStage.BEGIN, text, prt?.code)
        }
        // The board's block count and block size must match the host's 64-byte split exactly, or
        // block indices would not line up.
        if (begin.total != nblk || begin.block != 64) {
            return OtaOutcome.Failed(
                OtaStage.BEGIN,
                "kart ${begin.total} blok × ${begin.block} B bekliyor; uygulama $nblk × 64 B gönderiyor"
            )
        }

        // ── BLOCKS: parça parça pencereli gönderim; her parça sonunda kart durumu sorgulanır.
        stage = OtaStage.BLOCKS
        var sent = 0 // gönderilen blok sayısı
        var onCard = 0 // kartın onayladığı blok sayısı — ETA bunun üzerinden hesaplanır
        var appState: Int = ident.appState // kartın bildirdiği durum

        // Index of the first block to send; it stays 0 unless the resume query moves it.
        var from = 0
        if (resume) {
            // The resume query runs before any block is sent, so the board's existing progress
            // decides where streaming starts.
            val st0 = queryOrFail()
                ?: return OtaOutcome.Failed(OtaStage.BLOCKS, wireError ?: "devam sorgusu yanıtsız (QUERY)")
            // A total of 0 is accepted, since the board may not have a block count to report yet.
            if (st0.total != 0 && st0.total != nblk) {
                return OtaOutcome.Failed(OtaStage.BLOCKS, "kart blok sayısı ${st0.total} (uygulama $nblk)")
            }
            // Devam: kartın bildirdiği ilk eksik bloktan başla.
            from = if (st0.rx > 0 && st0.miss < nblk) st0.miss else if (st0.rx > 0) nblk else 0
            sent = from
            onCard = st0.rx
            appState = st0.state
            updateProgress(t0, nblk, onProgress, stage, sent, onCard, appState)
        }

        var blk = from
        // Outer loop: one chunk of up to chunkBlocks blocks, followed by a status query.
        while (blk < nblk) {
            if (shouldCancel()) return cancel(stage)

            // With the defaults, each chunk is 32 blocks, made of four 8-block windows.
            val chunkEnd = minOf(blk + chunkBlocks, nblk)
            var c = blk
            while (c < chunkEnd) {
                if (shouldCancel()) return cancel(stage)
                // A window never crosses the chunk end; for example, blocks 24..31 form the last
                // window of a chunk that starts at 0.
                val wend = minOf(c + windowBlocks, chunkEnd)
                // Snapshot of the ACK counter, so that awaitAcks counts only the ACKs for this
                // window.
                val aBase = wire.acks
                for (i in c until wend) {
                    try {
                        // A per-frame ACK is awaited only when the window is a single block; wider
                        // windows collect ACKs after the loop.
                        wire.sendOta(OtaFrame.block(i, pkg.block(i)), windowBlocks == 1)
                    } catch (e: OtaWireException) {
                        wireError = e.message
                        wire.markDirty() // yarım çerçeve akıyor olabilir; hattı boşalt
                        wire.pump(wire.timing.drainMs)
                        // A block that fails to send is skipped; the repair loop resends it once
                        // the board reports it missing.
                        continue
                    }
                    // Geç BLOCK ERR: blok yeniden gönderilmez, yalnız hat kirli işaretlenir;
                    // eksikler onarım turunda tamamlanır.
                    if (wire.await(BLK_ERR_MS) { it is OtaText.BlockErr } is OtaText.BlockErr) {
                        wire.markDirty()
                    }
                }
                // Relay'de pencere sonunda ACK beklenmez.
                if (windowBlocks > 1 && !relay) {
                    // Expects one ACK per block in the window, counted from aBase.
                    wire.awaitAcks(wend - c, since = aBase)
                }
                sent = wend
                updateProgress(t0, nblk, onProgress, stage, sent, onCard, appState)
                c = wend
            }

            // The status query after each chunk refreshes onCard and appState, so the progress and
            // ETA reflect what the board really holds.
            val st = queryOrFail()
                ?: return OtaOutcome.Failed(OtaStage.BLOCKS, wireError ?: "durum yanıtı yok (QUERY)")
            onCard = st.rx
            appState = st.state
            // Counts as sent up to chunkEnd, even if some frames in the chunk failed.
            sent = chunkEnd
            updateProgress(t0, nblk, onProgress, stage, sent, onCard, appState)
            if (st.total != 0 && st.total != nblk) {
                return OtaOutcome.Failed(OtaStage.BLOCKS, "kart blok sayısı ${st.total} (uygulama $nblk)")
            }
            blk = chunkEnd
        }

        // ── Onarım: kart eksik bildirdiği sürece eksik bloğu yeniden gönder; tur sayısı sınırlı.
        var heal = 0
        // Each round queries status and resends only the single block that the board reports first
        // as missing.
        while (true) {
            if (shouldCancel()) return cancel(stage)
            val st = queryOrFail()
                ?: return OtaOutcome.Failed(OtaStage.BLOCKS, wireError ?: "onarım sorgusu yanıtsız (QUERY)")
            onCard = st.rx
            appState = st.state
            sent = nblk
            updateProgress(t0, nblk, onProgress, stage, sent, onCard, appState)
            // A miss value of nblk or more means nothing is missing; completion also needs rx to
            // equal nblk.
            if (st.rx == nblk && st.miss >= nblk) break // bütün bloklar kartta
            // If nothing is reported missing but rx is below nblk, the board's report is
            // inconsistent and the update stops.
            if (st.miss >= nblk) {
                return OtaOutcome.Failed(
                    OtaStage.BLOCKS,
                    "kart $onCard/$nblk blok aldı ama eksik göstermiyor (kart raporu tutarsız)"
                )
            }
            // Limits repair to nblk*2+32 rounds; for 100 blocks, round 233 fails.
            if (++heal > nblk * 2 + 32) {
                return OtaOutcome.Failed(
                    OtaStage.BLOCKS,
                    "blok onarımı yakınsamıyor ($heal tur, hâlâ eksik: ${st.miss})"
                )
            }
            send(OtaFrame.block(st.miss, pkg.block(st.miss)), OtaStage.BLOCKS, retries = 2)
                ?.let { return it }
        }

        // ── FINISH: kartın hesapladığı CRC32 uygulamanınkiyle karşılaştırılır.
        stage = OtaStage.FINISH
        // FINISH is retried up to twice at the wire level, and the board then has FIN_WAIT_MS to
        // verify the flash.
        send(OtaFrame.finish(pkg.version, pkg.length, pkg.crc32), stage, retries = 2)?.let { return it }
        val fin = wire.await(FIN_WAIT_MS) { it is OtaText.FinishOk || it is OtaText.FinishErr }
        if (fin is OtaText.FinishErr) {
            return OtaOutcome.Failed(OtaStage.FINISH, OtaErrorCodes.userText(fin.code), fin.code)
        }
        if (fin is OtaText.RelayError) {
            return OtaOutcome.Failed(OtaStage.FINISH, fin.text, fin.code)
        }
        if (fin !is OtaText.FinishOk) {
            return OtaOutcome.Failed(
                OtaStage.FINISH,
                "FINISH yanıtı yok — kart flash'ı doğruluyor olabilir, bir süre sonra tekrar deneyin"
            )
        }
        // hex8 pads to eight uppercase digits, for example 0x1A2B becomes 00001A2B, and the
        // comparison ignores case so that any hex casing from the board matches.
        val hostHex = hex8(pkg.crc32)
        if (!fin.crc8.equals(hostHex, ignoreCase = true)) {
            return OtaOutcome.Failed(
                OtaStage.FINISH,
                "kartın hesapladığı CRC32 ${fin.crc8}, uygulamanınki $hostHex — aktarım güvenilmez"
            )
        }

        // ── ACTIVATE: kart ACT,OK dedikten sonra kısa bir pencerede geç ERR beklenir.
        stage = OtaStage.ACTIVATE
        // ACTIVATE is sent only after the CRC matched.
        send(OtaFrame.activate(), stage, retries = 2)?.let { return it }
        val act = wire.await(ACT_WAIT_MS) { it is OtaText.ActivateOk || it is OtaText.ActivateErr }
        if (act is OtaText.ActivateErr) {
            return OtaOutcome.Failed(OtaStage.ACTIVATE, OtaErrorCodes.userText(act.code), act.code)
        }
        if (act is OtaText.RelayError) {
            return OtaOutcome.Failed(OtaStage.ACTIVATE, act.text, act.code)
        }
        if (act !is OtaText.ActivateOk) {
            return OtaOutcome.Failed(OtaStage.ACTIVATE, "ACTIVATE yanıtı yok")
        }
        // Even after ACT,OK, an ActivateErr within ACT_ERR_WINDOW_MS turns the outcome into a
        // failure.
        val late = wire.await(ACT_ERR_WINDOW_MS) { it is OtaText.ActivateErr }
        if (late is OtaText.ActivateErr) {
            return OtaOutcome.Failed(
                OtaStage.ACTIVATE,
                "kart ACT,OK dedi ama devri reddetti: ${OtaErrorCodes.userText(late.code)} (kart BL'de kaldı)",
                late.code
            )
        }
        // Relay'de ya da kapı yokken sürüm doğrulaması yapılamaz.
        if (relay || gate == null) {
            // The update still counts as done, but it is reported as not verified.
            return OtaOutcome.Updated(pkg.version, verified = false)
        }
        return OtaOutcome.Updated(pkg.version, verified = postVerify(pkg))
    }

    // Builds the OtaProgress snapshot; the ETA extrapolates from the average time per confirmed
    // block.
    private fun updateProgress(
        t0: Long,
        nblk: Int,
        onProgress: (OtaProgress) -> Unit,
        stage: OtaStage,
        sent: Int,
        onCard: Int,
        appState: Int,
    ) {
        val elapsed = nowMs() - t0
        // ETA kartın onayladığı bloklar üzerinden hesaplanır.
        val etaMs = if (onCard > 0 && elapsed > 0 && onCard < nblk) {
            (elapsed.toDouble() / onCard * (nblk - onCard)).toLong().coerceAtLeast(0L)
        } else {
            null
        }
        onProgress(OtaProgress(stage, sent, onCard, nblk, appState, elapsed, etaMs))
    }

    /**
     * Aktivasyondan sonra kapıdan sürüm okunur; [postTimeoutMs] içinde paketin sürümü görülürse true.
     * Okuma hataları yutulur ve yeniden denenir.
     */
    private suspend fun postVerify(pkg: FirmwarePackage): Boolean {
        // The deadline is fixed once; each loop pass takes about POST_POLL_MS, so the defaults
        // allow roughly 45 reads.
        val deadline = nowMs() + postTimeoutMs
        while (nowMs() < deadline) {
            wire.pump(POST_POLL_MS)
            // A null gate, a thrown error or a null version all lead to another wait and another
            // read.
            val sw = runCatching { gate?.firmwareVersion() }.getOrNull() ?: continue
            // Only the first dotted version in the reply is compared with the package version.
            val active = versionIn(sw)
            if (active != null && active == pkg.version) return true
        }
        return false
    }

    /**
     * Kapı üzerinden BL'e giriş; kesin yanıt (Ok/Denied/Refused) gelene kadar [ENTER_TRIES] kez denenir,
     * denemeler arasında [ENTER_RETRY_GAP_MS] beklenir. Kapı yoksa ya da hata olursa sessiz sayılır.
     */
    private suspend fun enterBootloader(): OtaEnter {
        // Starts as Silent, so the result is Silent if every attempt stays silent.
        var last: OtaEnter = OtaEnter.Silent
        repeat(ENTER_TRIES) {
            // A missing gate or a thrown error counts as Silent for this attempt.
            val r = runCatching { gate?.enterBootloader() }.getOrNull() ?: OtaEnter.Silent
            last = r
            when (r) {
                is OtaEnter.Ok, is OtaEnter.Refused, is OtaEnter.Denied -> return r
                OtaEnter.Silent -> Unit
            }
            // The gap is also pumped after the final silent attempt.
            wire.pump(ENTER_RETRY_GAP_MS)
        }
        return last
    }

    /**
     * QUERY ile kart durumu; yanıt yoksa [QUERY_RETRIES] kez yeniden denenir.
     * Yine de yanıt yoksa null döner; gerekçe [wireError]'dadır.
     */
    private suspend fun queryOrFail(): OtaText.Status? {
        // Makes QUERY_RETRIES + 1 attempts in total (three with the defaults).
        repeat(QUERY_RETRIES + 1) { attempt ->
            val r = try {
                wire.sendOta(OtaFrame.query())
                wire.await(ST_WAIT_MS) { it is OtaText.Status }
            } catch (e: OtaWireException) {
                wireError = e.message
                null
            }
            if (r is OtaText.Status) return r
            if (r is OtaText.RelayError) {
                wireError = r.text
                // After a relay error, the line is drained before the next attempt; on the last
                // attempt, null is returned at once.
                if (attempt < QUERY_RETRIES) wire.drainLine() else return null
                return@repeat
            }
            // Other misses wait QUERY_RETRY_GAP_MS between attempts but not after the last one.
            if (attempt < QUERY_RETRIES) wire.pump(QUERY_RETRY_GAP_MS)
        }
        return null
    }

    // Returns null on success, so callers use ?.let { return it } to stop the update on a wire
    // failure.
    private suspend fun send(
        frame: ByteArray, stage: OtaStage, retries: Int = 0, waitAck: Boolean = true
    ): OtaOutcome.Failed? = try {
        wire.sendOta(frame, waitAck, retries)
        null
    } catch (e: OtaWireException) {
        OtaOutcome.Failed(stage, e.message ?: "tel hatası (0xAA onayı gelmedi)")
    }

    /** Kullanıcı iptali: karta CANCEL gönderilir ve kısa süre yanıt beklenir; hatalar yutulur. */
    private suspend fun cancel(stage: OtaStage): OtaOutcome {
        // The cancel frame and the short wait are best effort; whatever happens, the result is
        // Canceled at the given stage.
        runCatching {
            wire.sendOta(OtaFrame.cancel(), retries = 2)
            wire.await(CANCEL_WAIT_MS) { it is OtaText.Status }
        }
        return OtaOutcome.Canceled(stage)
    }

    /** BL geçişini reddeden kelimeyi kullanıcı metnine çevirir. */
    private fun refusalText(word: String): String = when (word.uppercase()) {
        "LOCKED" -> "kart kilitli (BLE PIN kilidi / fail-secure) — önce giriş yapın"
        "BUSY" -> "kart meşgul — makine çevrimde ya da EEPROM yazımı sürüyor"
        "DENY" -> UltraCodesText.denyGeneric()
        else -> "kart BL'e geçişi reddetti ($word)"
    }

    // Timing values are in milliseconds; CHUNK and WINDOW are block counts.
    companion object {
        const val ENTER_TRIES = 3
        const val ENTER_SETTLE_MS = 1_500L
        const val ENTER_RETRY_GAP_MS = 500L
        const val RELAY_SETTLE_MS = 50L
        /**
         * A status QUERY is sent after every CHUNK blocks.
         */
        const val CHUNK = 32
        const val WINDOW = 8
        const val IDENT_WAIT_MS = 3_000L
        const val BEGIN_WAIT_MS = 3_000L
        /**
         * Kept very short, because this wait happens after every single block frame.
         */
        const val BLK_ERR_MS = 4L
        const val ST_WAIT_MS = 2_000L
        const val QUERY_RETRIES = 2
        /**
         * Added between failed QUERY attempts, so one unanswered query can cost up to ST_WAIT_MS
         * plus this gap.
         */
        const val QUERY_RETRY_GAP_MS = 1_100L
        const val FIN_WAIT_MS = 8_000L
        const val ACT_WAIT_MS = 4_000L
        const val ACT_ERR_WINDOW_MS = 500L
        const val CANCEL_WAIT_MS = 2_000L
        const val POST_POLL_MS = 2_000L
        const val POST_TIMEOUT_MS = 90_000L

        /**
         * Example: 0x1a becomes 001A.
         */
        private fun hex4(v: Int) = Integer.toString(v, 16).padStart(4, '0').uppercase()
        private fun hex8(v: Long) = java.lang.Long.toString(v, 16).padStart(8, '0').uppercase()

        /** Metindeki ilk `x.y` ya da `x.y.z` sürümünü [FirmwareVersion] ile çözer. */
        internal fun versionIn(text: String): Long? =
            Regex("""\d+\.\d+(?:\.\d+)?""").find(text)?.value?.let(FirmwareVersion::parse)
    }
}
