package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * Pure computation behind the field-set operator view — verdicts, live
 * distance, gate width, strip vehicle-width estimate, output and input labels.
 * No Android dependency.
 *
 * Where a parameter is missing or unparsable, the view says so
 * ("genişlik ölçülemez — …"): never a guessed number and never a
 * fabricated threshold.
 */
object SahaLogic {

    // ---- Parameter ids --------------------------------------------------------
    //
    // DMAX is used as the strip's wall-measuring ceiling, with a fallback of
    // W minus the wall margin when it is unset.
    const val PARAM_WMIN_CM = 2
    const val PARAM_W_CM = 1
    const val PARAM_DMIN_CM = 12
    const val PARAM_DMAX_CM = 13
    const val STRIP_WALL_MARGIN_CM = 20

    // IN1..IN4 enable mask — bit N-1 = input N enabled.
    const val PARAM_IN_EN = 52

    // Output-binding parameters: each value is the output channel (1..4)
    // that carries the function.
    const val OUTPUT_PARAM_VFD = 25
    const val OUTPUT_PARAM_VALVE = 26
    const val OUTPUT_PARAM_LAMP = 27
    const val OUTPUT_PARAM_WARN = 28

    // G4 role; 0 = input 4 disabled.
    const val PARAM_G4_ROL = 42

    // ---- Board geometry ------------------------------------------------------

    /** The four radar boards, with the gate each one watches. */
    enum class Card(val node: Int, val label: String, val gateIndex: Int, val gateLabel: String) {
        MASTER(1, "MASTER", 0, "Kapı A / Giriş"),
        SLAVE1(2, "SLAVE1", 0, "Kapı A / Giriş"),
        SLAVE3(3, "SLAVE3", 1, "Kapı B / Çıkış"),
        SLAVE2(4, "SLAVE2", 1, "Kapı B / Çıkış");
    }

    /**
     * Null for any node outside 1..4; cardName then shows "düğüm n".
     */
    fun cardOf(node: Int): Card? = Card.values().firstOrNull { it.node == node }

    fun cardName(node: Int): String = cardOf(node)?.label ?: "düğüm $node"

    /**
     * Cards come back in declaration order: gate 0 is nodes 1 and 2, gate 1 is nodes 3 and 4.
     */
    fun cardsOfGate(gateIndex: Int): List<Card> =
        Card.values().filter { it.gateIndex == gateIndex }

    /**
     * Suffixes appended to each candidate input prefix (Gn, GIRISn, INn)
     * when looking up an input-usage flag.
     */
    private val INPUT_DISABLE_SUFFIXES = listOf("_EN", "_KUL", "_AKTIF")

    // ---- Gate verdict ---------------------------------------------------------

    enum class Verdict {
        /** Two boards, not degraded, and a vehicle is present. */
        VEHICLE,
        /** Two boards, not degraded, nothing present. */
        EMPTY,
        /** One board only, or a degraded pair. */
        WEAK,
        /** No board reachable. */
        BLIND,
        /** No gate reading. */
        UNKNOWN,
    }

    fun verdict(reading: UltraReply.GateReading?): Verdict {
        reading ?: return Verdict.UNKNOWN
        // Order matters. Zero boards are BLIND even when flagged degraded, and WEAK ignores
        // presence.
        return when {
            reading.radars <= 0 -> Verdict.BLIND
            reading.degraded || reading.radars < 2 -> Verdict.WEAK
            else -> if (reading.present) Verdict.VEHICLE else Verdict.EMPTY
        }
    }

    fun verdictText(v: Verdict): String = when (v) {
        Verdict.VEHICLE -> "ARAÇ VAR"
        Verdict.EMPTY -> "BOŞ"
        Verdict.WEAK -> "ZAYIF MOD – tek radar"
        Verdict.BLIND -> "KÖR – radar yok"
        Verdict.UNKNOWN -> "kapı bilgisi yok"
    }

    // ---- Live distance / width -----------------------------------------------

    /**
     * A board's distance as displayable cm, or null when the board is not
     * alive, has no reading yet, or sees nothing.
     */
    fun liveDistanceCm(alive: Boolean, reading: UltraReply.RadarReading?): Int? =
        if (alive && reading != null && reading.have && reading.present) reading.distanceCm
        else null

    /**
     * The gate's live width — only for a present target seen by a complete,
     * non-degraded pair with both sides. Absence = "genişlik ölçülemez".
     */
    fun liveWidthCm(reading: UltraReply.GateReading?): Int? {
        reading ?: return null
        // An empty gate never reports a width, even from a full, non-degraded pair.
        if (!reading.present) return null
        return if (reading.radars >= 2 && !reading.degraded && reading.both) reading.widthCm else null
    }

    /**
     * One assessment line against WMIN_CM. When the floor is present, the rule
     * is stated; when absent, we say the floor is missing instead of inventing
     * one.
     */
    fun widthNote(widthCm: Int?, wminCm: Int?): String? {
        widthCm ?: return null
        if (wminCm == null) return "eşik (WMIN_CM) okunamadı"
        // A width equal to WMIN_CM counts as a vehicle.
        return if (widthCm < wminCm) "insan/cisim: eşik altı (WMIN_CM $wminCm cm)"
        else "eşik üstü — araç sayılır (WMIN_CM $wminCm cm)"
    }

    data class WidthView(val text: String, val cm: Int?, val note: String?)

    /**
     * The width sentence for one gate. Where there is no width, we say WHY
     * (no radar / single radar / one-sided view), never a guessed number.
     */
    fun widthView(reading: UltraReply.GateReading?, wminCm: Int?): WidthView {
        reading ?: return WidthView("—", null, null)
        liveWidthCm(reading)?.let { cm ->
            return WidthView("≈ $cm cm", cm, widthNote(cm, wminCm))
        }
        /**
         * Same order as verdict. The present branch is reached only by a full, non-degraded pair
         * whose reading lacks both sides.
         */
        val why = when {
            reading.radars <= 0 -> "genişlik ölçülemez (radar yok)"
            reading.radars < 2 || reading.degraded -> "genişlik ölçülemez (tek radar)"
            reading.present -> "genişlik ölçülemez (tek taraf görüyor)"
            else -> "—"
        }
        return WidthView(why, null, null)
    }

    // ---- Vehicle-width strip --------------------------------------------------

    data class StripInput(val card: String, val node: Int?, val alive: Boolean, val cm: Int?)

    enum class StripSide { TARGET, EMPTY, UNKNOWN }

    data class StripEdge(val card: String, val node: Int?, val side: StripSide, val cm: Int?)

    data class StripView(
        /** W_CM wall span; null when not configured/read. */
        val wCm: Int?,
        val wminCm: Int?,
        val dmaxCm: Int?,
        /** Detection threshold used to split target vs wall (null = W unknown). */
        val thresholdCm: Int?,
        val left: StripEdge,
        val right: StripEdge,
        /** Estimated vehicle width when both sides see the vehicle; else null. */
        val vehicleCm: Int?,
        /** Headline sentence — always rendered. */
        val vehicleText: String,
        /** Why the estimate is missing (null when it is present). */
        val note: String?,
    ) {
        val drawable: Boolean get() = wCm != null

        /**
         * WMIN band on the strip, in cm measured from the left edge, or null
         * when no band can be drawn (W unknown, WMIN unset, or WMIN ≥ W).
         */
        val wminBandCm: Pair<Int, Int>?
            get() {
                val w = wCm ?: return null
                val wmin = wminCm?.takeIf { it > 0 } ?: return null
                if (wmin >= w) return null
                // The band is centred on the strip. For example, W=300 and WMIN=180 give 60..240.
                // With an odd leftover, integer division makes it one cm wider on the right: W=301
                // gives 60..241.
                val left = (w - wmin) / 2
                return left to (w - left)
            }
    }

    /**
     * The strip between two boards. A reading SHORTER than the threshold means
     * a target sits on that side. The threshold sits [STRIP_WALL_MARGIN_CM]
     * inside the wall span (and no further than DMAX), so a wall return is not
     * mistaken for an object. Only when BOTH sides see a target is
     * `W − d_left − d_right` taken as the vehicle width; anything else is
     * reported as "genişlik ölçülemez".
     */
    fun stripView(
        wCm: Int?,
        dmaxCm: Int?,
        wminCm: Int?,
        left: StripInput,
        right: StripInput,
    ): StripView {
        val w = wCm?.takeIf { it > 0 }
        // A zero or negative W is handled the same as an unread one. No threshold or edge is
        // computed.
        if (w == null) {
            return StripView(
                wCm = null, wminCm = wminCm, dmaxCm = dmaxCm, thresholdCm = null,
                left = StripEdge(left.card, left.node, StripSide.UNKNOWN, null),
                right = StripEdge(right.card, right.node, StripSide.UNKNOWN, null),
                vehicleCm = null,
                vehicleText = "genişlik ölçülemez",
                note = "W okunmadı (W_CM, parametre 1) — şerit çizilmez",
            )
        }
        // DMAX counts only when positive; otherwise the ceiling falls back to W minus the wall
        // margin. For example, W=300 with DMAX unset gives 280, and W=300 with DMAX=250 gives 250.
        val dmax = dmaxCm?.takeIf { it > 0 } ?: (w - STRIP_WALL_MARGIN_CM)
        // The threshold never goes past the wall margin, even when DMAX is larger. For very small
        // W (e.g. W=15 → −5) it is clamped to 1, so almost no reading counts as a target.
        val threshold = minOf(dmax, w - STRIP_WALL_MARGIN_CM).coerceAtLeast(1)
        val l = edgeOf(left, threshold)
        val r = edgeOf(right, threshold)
        // The vehicle is whatever W has left after both side distances. For example, W=300 with
        // left 60 and right 70 gives 170. If the two readings add up to more than W, the result is
        // clamped to 0.
        val vehicle = if (l.side == StripSide.TARGET && r.side == StripSide.TARGET) {
            (w - (l.cm ?: 0) - (r.cm ?: 0)).coerceAtLeast(0)
        } else null
        val reason = vehicleFailure(l, r)
        val text = vehicle?.let { "araç ≈ $it cm" } ?: (reason ?: "genişlik ölçülemez")
        return StripView(w, wminCm, dmaxCm, threshold, l, r, vehicle, text, reason)
    }

    private fun edgeOf(input: StripInput, thresholdCm: Int): StripEdge {
        val side = when {
            !input.alive -> StripSide.UNKNOWN
            // A live board with no distance is treated as empty, not unknown. The failure reason
            // then reads "tek taraf görüyor" rather than "tek radar".
            input.cm == null -> StripSide.EMPTY   // no reading — treated as empty
            // Strictly below the threshold counts as a target, so a reading equal to the threshold
            // counts as empty.
            input.cm < thresholdCm -> StripSide.TARGET
            else -> StripSide.EMPTY
        }
        return StripEdge(
            input.card, input.node, side,
            if (side == StripSide.TARGET) input.cm else null,
        )
    }

    private fun vehicleFailure(l: StripEdge, r: StripEdge): String? {
        // Returns null exactly when both sides are TARGET, so the note is null only when vehicleCm
        // is set.
        if (l.side == StripSide.TARGET && r.side == StripSide.TARGET) return null
        return when {
            l.side == StripSide.UNKNOWN && r.side == StripSide.UNKNOWN ->
                "genişlik ölçülemez (radar yok)"
            l.side == StripSide.UNKNOWN || r.side == StripSide.UNKNOWN ->
                "genişlik ölçülemez (tek radar)"
            else -> "genişlik ölçülemez (tek taraf görüyor)"
        }
    }

    // ---- Function-named label tables ------------------------------------------

    /**
     * Output channel (1..4) → function name, from the output-binding
     * parameters. The first binding for a channel wins; values outside 1..4
     * are skipped. Channels without a binding are left out — we never guess
     * a function.
     */
    fun outputFunctionByChannel(params: Map<Int, Int>): Map<Int, String> {
        val out = LinkedHashMap<Int, String>()
        for ((id, name) in listOf(
            OUTPUT_PARAM_VFD to "VFD RUN",
            OUTPUT_PARAM_VALVE to "Vana",
            OUTPUT_PARAM_LAMP to "Lamba",
            OUTPUT_PARAM_WARN to "Uyarı",
        )) {
            val channel = params[id] ?: continue
            // Bindings are taken in VFD, valve, lamp, warn order. For example, VFD=2 and LAMP=2
            // label channel 2 "VFD RUN" and drop the lamp.
            if (channel in 1..4 && channel !in out) out[channel] = name
        }
        return out
    }

    /** "VFD RUN (çıkış 3)" when the binding is known; "Çıkış 3" otherwise. */
    fun outputName(channel: Int, functions: Map<Int, String>): String =
        functions[channel]?.let { "$it (çıkış $channel)" } ?: "Çıkış $channel"

    data class OutputView(val channel: Int, val function: String?)

    /**
     * The OUT1..OUT4 views. With no parameters, all four channels without a
     * function; otherwise only the bound channels, each once, in binding order.
     */
    fun outputViews(params: Map<Int, Int>): List<OutputView> {
        /**
         * Only a fully empty map yields all four unlabelled channels. A non-empty map with no
         * valid binding yields an empty list.
         */
        if (params.isEmpty()) return (1..4).map { OutputView(it, null) }
        val fns = outputFunctionByChannel(params)
        val out = ArrayList<OutputView>(fns.size)
        for (id in listOf(
            OUTPUT_PARAM_VFD, OUTPUT_PARAM_VALVE,
            OUTPUT_PARAM_LAMP, OUTPUT_PARAM_WARN,
        )) {
            val ch = params[id] ?: continue
            // Out-of-range channels are absent from fns and are skipped here. For a shared channel
            // the label is the first binding's, and the repeat is dropped below.
            val fn = fns[ch] ?: continue
            if (out.none { it.channel == ch }) out.add(OutputView(ch, fn))
        }
        return out
    }

    // ---- Input usage (giriş kullanımı) ------------------------------------------

    /** IN1..IN4 display names. */
    val INPUT_NAMES = listOf("G1 Acil stop", "G2 Su seviyesi", "G3 İnverter arızası", "G4 (yedek)")

    enum class InputUse { USED, UNUSED }

    data class InputView(val index: Int, val name: String, val use: InputUse)

    /**
     * One input's usage status, from the first source that is available:
     *   1. the enable mask ([inputEnable], else params[#52]): bit N-1 = 0 →
     *      input N disabled.
     *   2. G4 only: parameter 42 (G4_ROL) = 0 → disabled.
     *   3. a named Gn/GIRISn/INn × _EN/_KUL/_AKTIF parameter from the catalog —
     *      only 0 counts as disabled.
     * Without any source the input counts as not disabled.
     */
    fun inputDisabled(index: Int, params: Map<Int, Int>, inputEnable: Int? = null): Boolean {
        // 1. bitmask
        val mask = inputEnable ?: params[PARAM_IN_EN]
        /**
         * When the mask is present it alone decides, and G4_ROL and catalog names are never
         * consulted. Input N reads bit N-1, so mask 11 (binary 1011) marks only input 3 disabled.
         */
        if (mask != null) return ((mask shr (index - 1)) and 1) == 0
        // 2. G4 rolü (parametre 42)
        if (index == 4 && params[PARAM_G4_ROL] == 0) return true
        // 3. yedek kaynaklar: <PAR>_EN / _KUL / _AKTIF
        for (name in inputDisableNames(index)) {
            // The first catalog name that has a value decides. Later names are not read, even if
            // they hold 0. Order is G, GIRIS, IN, each with _EN, _KUL, _AKTIF.
            val def = ParamCatalog.byName(name) ?: continue
            val v = params[def.id] ?: continue
            return v == 0
        }
        return false
    }

    /** Candidate parameter names for an input-usage flag (Gn, GIRISn, INn × suffixes). */
    fun inputDisableNames(index: Int): List<String> =
        listOf("G$index", "GIRIS$index", "IN$index").flatMap { base ->
            INPUT_DISABLE_SUFFIXES.map { "$base$it" }
        }

    fun inputViews(params: Map<Int, Int>, inputEnable: Int? = null): List<InputView> =
        (1..4).map { n ->
            InputView(
                n, INPUT_NAMES[n - 1],
                if (inputDisabled(n, params, inputEnable)) InputUse.UNUSED else InputUse.USED,
            )
        }
}
