package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * The pure logic of the sensor-location feature.
 *
 * Every screen question ("what goes where", "what is valid", "how the report
 * reads") has exactly one answer here. Pure Kotlin, no Android types.
 *
 * - Gate assignment: position 1-2 ⇒ entry gate, 3-4 ⇒ exit gate; odd
 *   positions (1,3) are right-mounted, even (2,4) left.
 * - Margin formula: `dmax_eff = min(dmax, w - DEFF_MARGIN_CM)`.
 */
object YerlesimLogic {

    // ---- Physical constants ---------------------------------------------

    /** Default assumed center gap (between the two gates). */
    const val GAP_DEFAULT_CM = 600

    /** Safety margin for `dmax_eff = min(dmax, w - DEFF_MARGIN_CM)`. */
    const val DEFF_MARGIN_CM = 20

    /** Physical position codes: 1-2 ⇒ entry gate, 3-4 ⇒ exit gate. */
    const val POS_NONE = 0
    const val POS_IN_RIGHT = 1
    const val POS_IN_LEFT = 2
    const val POS_OUT_RIGHT = 3
    const val POS_OUT_LEFT = 4

    /** Gate ids: 0 = entry, 1 = exit. */
    const val GATE_IN = 0
    const val GATE_OUT = 1
    const val GATE_COUNT = 2

    /** Direction values. */
    const val YON_NORMAL = 0
    const val YON_REVERSE = 1

    /** Validation limits. */
    const val W_MIN_CM = 100
    const val W_MAX_CM = 1000
    const val GAP_MIN_CM = 50
    const val GAP_MAX_CM = 3000

    /** Layout error codes. */
    const val ERR_FORMAT = 1
    const val ERR_MEMBERSHIP = 2
    const val ERR_NV = 3
    const val ERR_MASTER_ONLY = 4
    const val ERR_SUBCOMMAND = 5
    const val ERR_CYCLE = 6
    const val ERR_RADAR_ONE = 7

    /** radar_posit values. */
    const val RADAR_ONE = 1
    const val RADAR_TWO = 2

    /** Display order of the four tiles. */
    val CARD_ORDER: List<SahaLogic.Card> =
        listOf(SahaLogic.Card.MASTER, SahaLogic.Card.SLAVE1, SahaLogic.Card.SLAVE2, SahaLogic.Card.SLAVE3)

    // ---- Position / gate functions ----------------------------------------

    /** Position ⇒ gate id; null for NONE or an unknown code. */
    fun gateOf(pos: Int): Int? = when (pos) {
        // NONE and any unknown code fall to null, so unassigned nodes belong to no gate.
        POS_IN_RIGHT, POS_IN_LEFT -> GATE_IN
        POS_OUT_RIGHT, POS_OUT_LEFT -> GATE_OUT
        else -> null
    }

    /** Odd (1,3) ⇒ right-facing, even (2,4) ⇒ left-facing. */
    fun isRight(pos: Int): Boolean = pos == POS_IN_RIGHT || pos == POS_OUT_RIGHT

    /** A valid position code (0..4). */
    fun isValidPos(pos: Int): Boolean = pos in POS_NONE..POS_OUT_LEFT

    /** Turkish long label of a position code. */
    fun positionText(pos: Int): String = when (pos) {
        POS_NONE -> "YOK"
        POS_IN_RIGHT -> "GİRİŞ / SAĞ"
        POS_IN_LEFT -> "GİRİŞ / SOL"
        POS_OUT_RIGHT -> "ÇIKIŞ / SAĞ"
        POS_OUT_LEFT -> "ÇIKIŞ / SOL"
        else -> "geçersiz ($pos)"
    }

    /** Compact label for tight UI. */
    fun positionShort(pos: Int): String = when (pos) {
        POS_NONE -> "—"
        POS_IN_RIGHT -> "GİRİŞ-SAĞ"
        POS_IN_LEFT -> "GİRİŞ-SOL"
        POS_OUT_RIGHT -> "ÇIKIŞ-SAĞ"
        POS_OUT_LEFT -> "ÇIKIŞ-SOL"
        else -> "?"
    }

    /** Gate id as words. */
    fun gateText(gate: Int): String =
        if (gate == GATE_OUT) "çıkış" else "giriş"

    fun yonText(yon: Int): String =
        if (yon == YON_REVERSE) "ters" else "normal"

    fun nodeLabel(node: Int): String = "${SahaLogic.cardName(node)} (düğüm $node)"

    /**
     * A gate's width (cm): entry ⇒ w_in, exit ⇒ w_out.
     * Connected: from [layout]. Disconnected: [fallbackWCm]; null ⇒ no value.
     */
    fun gateWidthCm(layout: UltraReply.YerLayout?, gate: Int, fallbackWCm: Int?): Int? =
        if (layout != null) {
            // When a layout is present the fallback is ignored, even if the layout width is zero.
            if (gate == GATE_OUT) layout.wOut else layout.wIn
        } else {
            fallbackWCm
        }

    /** `dmax_eff = min(dmax, w - DEFF_MARGIN_CM)` (negative floored at 0);
     *  missing operands are skipped — all-null ⇒ null (no verdict). */
    fun dmaxEffCm(dmaxCm: Int?, gateWidthCm: Int?): Int? = when {
        // With both operands missing there is nothing to cap, so no verdict is given rather than
        // guessing zero.
        dmaxCm == null && gateWidthCm == null -> null
        gateWidthCm == null -> dmaxCm
        dmaxCm == null -> (gateWidthCm - DEFF_MARGIN_CM).coerceAtLeast(0)
        else -> minOf(dmaxCm, (gateWidthCm - DEFF_MARGIN_CM).coerceAtLeast(0))
    }

    /**
     * The cards on one gate, right-facing first, then left-facing.
     * Connected: from [layout]. Disconnected: factory assumption
     * (node n ⇒ position n). Empty gate ⇒ empty list.
     */
    fun cardsOfGate(layout: UltraReply.YerLayout?, gate: Int): List<SahaLogic.Card> =
        (if (layout != null) {
            listOf(1 to layout.n1, 2 to layout.n2, 3 to layout.n3, 4 to layout.n4)
        } else {
            // Nodes with no factory position map to NONE, and gateOf then drops them from every
            // gate.
            SahaLogic.Card.values().map { it.node to factoryPosition(it.node) }
        }).filter { gateOf(it.second) == gate }
            .sortedBy { if (isRight(it.second)) 0 else 1 }
            .mapNotNull { SahaLogic.cardOf(it.first) }

    /** The disconnected factory convention: node n ⇒ position n. */
    private fun factoryPosition(node: Int): Int = when (node) {
        1 -> POS_IN_RIGHT
        2 -> POS_IN_LEFT
        3 -> POS_OUT_RIGHT
        4 -> POS_OUT_LEFT
        else -> POS_NONE
    }

    // ---- The working copy of the four nodes + the radar/direction fields ---

    /**
     * A working copy of the layout being edited. Positions are changed
     * through [place]; a taken target position is cleared from its previous
     * owner first.
     */
    data class YerlesimDraft(
        val n1: Int = POS_IN_RIGHT,
        val n2: Int = POS_IN_LEFT,
        val n3: Int = POS_OUT_RIGHT,
        val n4: Int = POS_OUT_LEFT,
        val wIn: Int = 0,
        val wOut: Int = 0,
        val gap: Int = GAP_DEFAULT_CM,
        /** The active radar position. */
        val radar: Int = RADAR_TWO,
        val yon: Int = YON_NORMAL,
    ) {
        fun positionOf(node: Int): Int = when (node) {
            1 -> n1
            2 -> n2
            3 -> n3
            4 -> n4
            else -> POS_NONE
        }

        fun withPositions(
            n1: Int = this.n1,
            n2: Int = this.n2,
            n3: Int = this.n3,
            n4: Int = this.n4,
        ): YerlesimDraft = copy(n1 = n1, n2 = n2, n3 = n3, n4 = n4)

        /**
         * Assigns [node] to [pos]. A taken target (any OTHER node on the
         * same non-NONE position) is a silent take: the previous owner is
         * cleared to YOK. A NONE target is a clear.
         */
        fun place(node: Int, pos: Int): YerlesimDraft {
            // A node outside 1..4 or an invalid position leaves the draft unchanged.
            if (node !in 1..4 || !isValidPos(pos)) return this
            // Clear the previous owner of the target position (silent take)…
            val cleared = listOf(1, 2, 3, 4).filter { it != node && positionOf(it) == pos && pos != POS_NONE }
                .fold(this) { acc, other -> acc.setPos(other, POS_NONE) }
            // …then move the tapped tile.
            return cleared.setPos(node, pos)
        }

        private fun setPos(node: Int, pos: Int): YerlesimDraft = when (node) {
            1 -> copy(n1 = pos)
            2 -> copy(n2 = pos)
            3 -> copy(n3 = pos)
            4 -> copy(n4 = pos)
            else -> this
        }

        fun gateNodes(gate: Int): List<Int> =
            listOf(1, 2, 3, 4).filter { gateOf(positionOf(it)) == gate }

        fun gateWidth(gate: Int): Int = if (gate == GATE_OUT) wOut else wIn

        /**
         * Local validation. Returns null when the draft may be written,
         * otherwise the first error found.
         */
        fun validate(): YerlesimError? {
            val positions = listOf(n1, n2, n3, n4)
            // All range checks come before the radar and membership checks, so an out-of-range
            // value always reports ERR_FORMAT first.
            if (positions.any { !isValidPos(it) }) return YerlesimError(ERR_FORMAT)
            if (wIn !in W_MIN_CM..W_MAX_CM) return YerlesimError(ERR_FORMAT)
            if (wOut !in W_MIN_CM..W_MAX_CM) return YerlesimError(ERR_FORMAT)
            if (gap !in GAP_MIN_CM..GAP_MAX_CM) return YerlesimError(ERR_FORMAT)
            if (yon != YON_NORMAL && yon != YON_REVERSE) return YerlesimError(ERR_FORMAT)
            if (radar != RADAR_ONE && radar != RADAR_TWO) return YerlesimError(ERR_FORMAT)
            // RADAR_ONE passes the format check but is still rejected with its own code, so the
            // draft may only be written with RADAR_TWO.
            if (radar == RADAR_ONE) return YerlesimError(ERR_RADAR_ONE)
            var populatedGates = 0
            for (gate in 0 until GATE_COUNT) {
                val inGate = positions.filter { gateOf(it) == gate }
                // A completely empty gate is allowed; only a partly filled gate is an error.
                if (inGate.isEmpty()) continue
                populatedGates++
                if (inGate.size != 2) return YerlesimError(ERR_MEMBERSHIP)
                if (inGate.count { isRight(it) } != 1) return YerlesimError(ERR_MEMBERSHIP)
            }
            // At least one gate must be in use, so all four nodes on YOK is rejected.
            if (populatedGates == 0) return YerlesimError(ERR_MEMBERSHIP)
            return null
        }

        /**
         * The nine draft fields in write order: n1..n4, w_in, w_out, gap,
         * radar, yon.
         */
        fun writeFields(): List<Int> = listOf(n1, n2, n3, n4, wIn, wOut, gap, radar, yon)

        companion object {
            /** Copy a readback layout into the draft. */
            fun from(layout: UltraReply.YerLayout): YerlesimDraft = YerlesimDraft(
                layout.n1, layout.n2, layout.n3, layout.n4,
                layout.wIn, layout.wOut, layout.gap, layout.radar, layout.yon,
            )

            /**
             * The factory layout for a user-entered square gate width:
             * n = {1,2,3,4}, gap = 600, yon = normal, radar = TWO, both
             * distances = [wCm].
             */
            fun factory(wCm: Int): YerlesimDraft =
                YerlesimDraft(wIn = wCm, wOut = wCm)
        }
    }

    /** A validation error with the ready Turkish text behind its code. */
    data class YerlesimError(val code: Int, val text: String = UltraCodes.layoutText(code))

    // ---- Report formatting ------------------------------------------------

    /** Assignment text: one "card=position" entry per node. */
    fun assignmentText(layout: UltraReply.YerLayout?): String {
        if (layout == null) return "yerleşim okunamadı"
        return (1..4).joinToString(" · ") { node ->
            "${SahaLogic.cardName(node)}=${positionText(layout.positionOf(node))}"
        }
    }

    /** Distance text, e.g. W giriş 501 cm · W çıkış 503 cm · kapılar arası 600 cm. */
    fun distanceText(layout: UltraReply.YerLayout?): String {
        if (layout == null) return "yerleşim okunamadı"
        return "W giriş ${layout.wIn} cm · W çıkış ${layout.wOut} cm · " +
                "kapılar arası ${layout.gap} cm"
    }

    /**
     * The single copyable report line: assignment, distances, direction,
     * radar, source and, when set, the sequence number.
     */
    fun reportLine(layout: UltraReply.YerLayout?): String {
        if (layout == null) return "yerleşim okunamadı (eski FW ya da okuma hatası)"
        val sb = StringBuilder()
        sb.append(assignmentText(layout))
        sb.append(" · ").append(distanceText(layout))
        sb.append(" · yön ").append(yonText(layout.yon))
        sb.append(" · radar ").append(layout.radar)
        sb.append(" · ").append(UltraCodes.layoutSourceText(layout.kaynak))
        // A seq of 0 is treated as unset and left out of the line.
        if (layout.seq != 0) sb.append(" (seq ").append(layout.seq).append(")")
        return sb.toString()
    }
}
