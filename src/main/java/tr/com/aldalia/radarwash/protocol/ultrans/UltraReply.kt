/*
 * Turns one decoded TtoopFrame into a typed UltraReply value. parse drops the two header fields
 * and picks a family parser by the first payload token. Each family parser then picks a subtype by
 * the second token; APP,OTA lines are split by the third. Numeric fields are read leniently: a
 * missing or non-numeric value falls back to 0, -1 or null, depending on the field. A line that
 * lacks a required field, or has an unknown token, becomes Raw instead.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

import tr.com.aldalia.radarwash.protocol.TtoopFrame

/**
 * ULTRANS cevap çerçevelerinin çözümü. Tanınmayan komutta [Raw] döner —
 * sessizce düşürmek yerine görünür kılmak için.
 */
sealed interface UltraReply {
    /** `ULTRANS,<tür>,<sürüm>` — kimlik satırı. */
    data class Identity(val kind: String, val version: String) : UltraReply

    /** `APP,STS,...` — düğüm durum satırı. */
    data class SystemStatus(
        val role: String,
        val node: Int,
        val healthyMask: Int,
        val inputMask: Int,
        val outputMask: Int,
        val uptimeS: Long,
        val lock: Int? = null,
        val inputEnable: Int? = null,
        /** Durum alanı sayısal değilse durumun adı. */
        val stateName: String? = null,
        val state: Int? = null,
        val stopReason: Int? = null,
        val hw: Int? = null,
        val warn: Boolean? = null,
        val suspect: Boolean? = null,
        /** Satırdaki alan sayısı. */
        val layout: Int = 0,
    ) : UltraReply

    /** `EVENT,N,<toplam>` — olay defteri başlığı. */
    data class EventHeader(val total: Int) : UltraReply

    /** `EVENT,<t>,<sev>,<ad>[,detay...]` — bir olay kaydı. */
    data class EventEntry(
        val timeMs: Long,
        val severity: String,
        val name: String,
        val detail: List<Int>,
    ) : UltraReply

    /** `CFG,HW,<varyant>[,REBOOT]`. */
    data class ConfigHw(val variant: String, val reboot: Boolean) : UltraReply
    /**
     * Built from both CFG,ERR and CFG,DENY, so the two cannot be told apart; the code is -1 when
     * the field is missing or not a number.
     */
    data class ConfigDenied(val code: Int) : UltraReply

    /** `CFG,<rol>,<node>,<atanmış>[,<varyant>]`. */
    data class ConfigIdentity(
        val role: String,
        val node: Int,
        val assigned: Boolean,
        val variant: String? = null,
    ) : UltraReply
    /** `SEC,SET,<kod>` — PIN atama sonucu (0=başarılı). */
    data class PinSetResult(val set: Boolean, val code: Int) : UltraReply
    /** `SEC,STS,...` — güvenlik durumu. */
    data class PinStatus(
        val assigned: Boolean,
        val sessionOpen: Boolean,
        val wrongCount: Int,
        val locked: Boolean,
        val lockRemainingS: Int? = null,
    ) : UltraReply
    /** `SEC,LOGIN,...` — oturum açma sonucu. */
    data class LoginResult(val code: Int, val lockRemainingS: Int? = null) : UltraReply
    /**
     * Produced by SEC,LOGOUT; any further fields on the line are ignored.
     */
    data object LogoutResult : UltraReply
    /**
     * Built from both SEC,CHG and SEC,CLR; the code defaults to -1.
     */
    data class PinChangeResult(val code: Int) : UltraReply
    /** `SEC,DENY,<kod>` — yetki reddi. */
    data class PortDenied(val code: Int) : UltraReply
    /** `YER,<ver>,...` — 13 alanlı düzen satırı. */
    data class YerLayout(
        val ver: Int,
        val n1: Int,
        val n2: Int,
        val n3: Int,
        val n4: Int,
        val wIn: Int,
        val wOut: Int,
        val gap: Int,
        val radar: Int,
        val yon: Int,
        val seq: Int,
        val kaynak: Int,
    ) : UltraReply {
        /**
         * Maps node numbers 1 to 4 onto n1..n4; any other node number, including 0 or 5, yields 0.
         */
        fun positionOf(node: Int): Int = when (node) {
            1 -> n1; 2 -> n2; 3 -> n3; 4 -> n4; else -> 0
        }

        /**
         * True only for kaynak 0, and corrupt is true only for kaynak 2, so a value such as 1 sets
         * neither.
         */
        val hasRecord: Boolean get() = kaynak == 0

        val corrupt: Boolean get() = kaynak == 2
    }
    /**
     * From YER,W,<seq>; seq is 0 when missing or non-numeric, and YerFactoryResult reads YER,DEF
     * the same way.
     */
    data class YerWritten(val seq: Int) : UltraReply
    data class YerFactoryResult(val seq: Int) : UltraReply
    /** `YER,ERR,<kod>`. */
    data class YerError(val code: Int) : UltraReply

    // ── [APP] çıkış / kapı / TEST / e-stop ──
    /** `APP,OUT,<i>,<0|1>` — çıkış güncellemesi. */
    data class OutputState(val index: Int, val on: Boolean) : UltraReply

    /** `APP,OUT,DENY,<idx>,<kod>` ya da `APP,OUT,ERR` — çıkış reddi. */
    data class OutputDenied(val index: Int?, val code: Int?) : UltraReply

    /** `APP,TEST,<0|1>` — TEST modu durumu. */
    data class TestModeState(val on: Boolean) : UltraReply

    /** `APP,TEST,DENY,<fsm>` — TEST giriş reddi. */
    data class TestModeDenied(val fsm: Int) : UltraReply

    /** `APP,ESTOP,<kod>` — güvenli duruş sonucu. */
    data class EstopResult(val code: Int) : UltraReply

    /** `APP,ESTOP,DENY,<fsm>`. */
    data class EstopDenied(val fsm: Int) : UltraReply

    /** `APP,ACK,<kod>`. */
    data class AckResult(val code: Int) : UltraReply

    // ── [INIT] ──
    /** `INIT,PRESET,<kod>`, `INIT,RESET,OK`, `INIT,ERR`. */
    data class InitResult(val command: String, val ok: Boolean, val code: Int?) : UltraReply

    // ── [PARAM] ──
    data class ParamValue(val id: Int, val value: Int) : UltraReply
    /**
     * Needs both id and value to be numeric, otherwise the line stays Raw; ParamListHeader falls
     * back to a count of 0.
     */
    data class ParamWritten(val id: Int, val value: Int) : UltraReply
    data class ParamListHeader(val count: Int) : UltraReply
    /** `PARAM,ERR,<idx|->,<kod>`. */
    data class ParamError(val id: Int?, val code: Int) : UltraReply
    /**
     * ok is true only when the third field is the literal OK; otherwise the code is parsed and may
     * be null.
     */
    data class ParamDefaultsResult(val ok: Boolean, val code: Int?) : UltraReply

    // ── [RADAR] ──
    data class RadarReading(
        val node: Int,
        val have: Boolean,
        val present: Boolean,
        val distanceCm: Int,
        val hits: Int,
        val frames: Int,
        val hitPercent: Int,
        val minCm: Int,
        val maxCm: Int,
        val samples: Int,
        val estMode: Int,
        val percentile: Int,
    ) : UltraReply
    /**
     * Both RadarNone and RadarError fall back to node 0 when the node field is missing.
     */
    data class RadarNone(val node: Int) : UltraReply
    data class RadarError(val node: Int) : UltraReply

    // ── [GATE] ──
    data class GateReading(
        val gate: Int,
        val present: Boolean,
        val widthCm: Int,
        val widthFrameCm: Int,
        val both: Boolean,
        val degraded: Boolean,
        val radars: Int,
        /** Eksik alanlar null kalır. */
        val g4Role: Int? = null,
        val loopActive: Int? = null,
        val loopFault: Int? = null,
    ) : UltraReply {
        /**
         * Only gate 0 is A; any other number, not just 1, reports as B.
         */
        val gateName: String get() = if (gate == 0) "A" else "B"
    }
    /**
     * The code is -1 when missing; GateError comes from GATE,ERR with no fields.
     */
    data class GateDenied(val gate: Int) : UltraReply
    data object GateError : UltraReply

    // ── [APP,IN] ──
    data class InputMask(val mask: Int) : UltraReply

    // ── [APP,OTA] veri yolu ──
    data class OtaOpened(val node: Int) : UltraReply
    /**
     * The node stays null when APP,OTA,CLOSE has no numeric node; OtaStatus counters default to 0.
     */
    data class OtaClosed(val node: Int?) : UltraReply
    data class OtaStatus(
        val open: Boolean,
        val target: Int,
        val ok: Int,
        val failed: Int,
        val dropped: Int,
    ) : UltraReply
    /**
     * From APP,OTA,DENY; the code defaults to -1.
     */
    data class OtaDenied(val code: Int) : UltraReply
    /** `APP,OTA,ERR`; `APP,ESTOP,ERR` de bunu döndürür. */
    data object OtaError : UltraReply

    /** Tanınmayan/alan-sayısı uymayan komut — görünür kalsın, sessizce yutulmasın. */
    data class Raw(val fields: List<String>) : UltraReply

    // ─────────────────── ayrıştırıcı ───────────────────

    companion object {
        /**
         * [frame] → UltraReply. Aileye veya alan düzenine uymayan çerçeve için
         * [Raw] döner (görünür kalsın, sessizce yutulmasın).
         */
        fun parse(frame: TtoopFrame): UltraReply {
            val all = frame.fields
            // With fewer than two fields there is no header to drop, so the whole frame is
            // returned as Raw.
            if (all.size < 2) return Raw(all)
            // From here on, every sub-parser's Raw carries only the payload fields, while the two
            // early returns carry the full frame including the header.
            val f = all.drop(2) // ilk iki alan başlıktır
            if (f.isEmpty()) return Raw(all)
            // Tokens are matched case-sensitively, so app or Event fall through to Raw.
            return when (f[0]) {
                "APP" -> parseApp(f)
                "CFG" -> parseCfg(f)
                "OTA" -> parseOtaText(f)
                "SEC" -> parseSec(f)
                "YER" -> parseYer(f)
                "GATE" -> parseGate(f)
                "INIT" -> parseInit(f)
                "EVENT" -> parseEvent(f)
                "PARAM" -> parseParam(f)
                "RADAR" -> parseRadar(f)
                "ULTRANS" -> if (f.size >= 3) Identity(f[1], f[2]) else Raw(f)
                else -> Raw(f)
            }
        }

        /**
         * A numeric PRESET code counts as success only when it is 0; for example, INIT,PRESET,3
         * gives ok=false with code 3, while a textual OK gives ok=true with a null code.
         */
        private fun parseInit(f: List<String>): UltraReply = when (f.getOrNull(1)) {
            "PRESET" -> f.getOrNull(2)?.toIntOrNull()
                ?.let { InitResult("PRESET", it == 0, it) }
                ?: InitResult("PRESET", f.getOrNull(2) == "OK", null)
            "RESET" -> InitResult("RESET", f.getOrNull(2) == "OK", null)
            "ERR" -> InitResult("ERR", false, null)
            else -> Raw(f)
        }

        /**
         * Sub-commands are matched first, so the indexed form in the else branch is reached only
         * when the second token is none of LIST, R, W, DEF or ERR.
         */
        private fun parseParam(f: List<String>): UltraReply = when (f.getOrNull(1)) {
            "LIST" -> ParamListHeader(f.getOrNull(2)?.toIntOrNull() ?: 0)
            "R" -> {
                val id = f.getOrNull(2)?.toIntOrNull()
                val v = f.getOrNull(3)?.toIntOrNull()
                if (id != null && v != null) ParamValue(id, v) else Raw(f)
            }
            "W" -> {
                val id = f.getOrNull(2)?.toIntOrNull()
                val v = f.getOrNull(3)?.toIntOrNull()
                if (id != null && v != null) ParamWritten(id, v) else Raw(f)
            }
            "DEF" -> if (f.getOrNull(2) == "OK") ParamDefaultsResult(true, null)
            else ParamDefaultsResult(false, f.getOrNull(2)?.toIntOrNull())
            "ERR" -> when (f.size) {
                // With three fields there is no id, so PARAM,ERR,7 gives id null and code 7; a
                // non-numeric code becomes 0.
                3 -> ParamError(null, f[2].toIntOrNull() ?: 0)
                // A dash or other non-numeric id becomes null, so PARAM,ERR,-,5 gives
                // ParamError(null, 5).
                4 -> ParamError(f[2].toIntOrNull(), f[3].toIntOrNull() ?: 0)
                else -> ParamError(null, 0)
            }
            else -> {
                // İndeksli yerel okuma `PARAM,<id>,<değer>` biçimini döndürür.
                val id = f.getOrNull(1)?.toIntOrNull()
                // For example, PARAM,12,300 gives ParamValue(12, 300), and PARAM,12 alone stays
                // Raw.
                val v = f.getOrNull(2)?.toIntOrNull()
                if (id != null && v != null) ParamValue(id, v) else Raw(f)
            }
        }

        private fun parseYer(f: List<String>): UltraReply {
            // W, DEF and ERR are checked before the layout, so a line such as YER,W,... never
            // becomes a YerLayout.
            when (f.getOrNull(1)) {
                "W" -> return YerWritten(f.getOrNull(2)?.toIntOrNull() ?: 0)
                "DEF" -> return YerFactoryResult(f.getOrNull(2)?.toIntOrNull() ?: 0)
                "ERR" -> return YerError(f.getOrNull(2)?.toIntOrNull() ?: 0)
            }
            // Düzen satırı: aile alanından sonra 12 sayısal alan.
            if (f.size < 13) return Raw(f)
            // Reads indices 1 through 12 after the family token; fields past index 12 are ignored,
            // and a single non-numeric value turns the whole line into Raw.
            val v = (1..12).map { f[it].toIntOrNull() }
            if (v.any { it == null }) return Raw(f)
            // The non-null assertion cannot fail, because the null check on the line above has
            // already returned Raw.
            val n = v.map { it!! }
            return YerLayout(
                ver = n[0],
                n1 = n[1],
                n2 = n[2],
                n3 = n[3],
                n4 = n[4],
                wIn = n[5],
                wOut = n[6],
                gap = n[7],
                radar = n[8],
                yon = n[9],
                seq = n[10],
                kaynak = n[11],
            )
        }

        private fun parseCfg(f: List<String>): UltraReply = when (f.getOrNull(1)) {
            "HW" -> {
                val variant = f.getOrNull(2)
                // A missing or blank variant makes the line Raw rather than a ConfigHw with an
                // empty name.
                if (variant.isNullOrBlank()) {
                    Raw(f)
                } else {
                    // The REBOOT flag ignores case, and a missing fourth field compares as false.
                    ConfigHw(variant, f.getOrNull(3).equals("REBOOT", ignoreCase = true))
                }
            }
            "ERR" -> ConfigDenied(f.getOrNull(2)?.toIntOrNull() ?: -1)
            "DENY" -> ConfigDenied(f.getOrNull(2)?.toIntOrNull() ?: -1)
            else -> {
                // Any other second token is read as a role name; if the second field is absent,
                // the when receives null and ends up here, then becomes Raw.
                val role = f.getOrNull(1); val node = f.getOrNull(2)?.toIntOrNull()
                // assigned is true for any non-zero number and false when the field is missing; a
                // blank variant is stored as null.
                if (role == null || node == null) Raw(f)
                else ConfigIdentity(
                    role,
                    node,
                    (f.getOrNull(3)?.toIntOrNull() ?: 0) != 0,
                    f.getOrNull(4)?.takeIf { it.isNotBlank() },
                )
            }
        }

        private fun parseSec(f: List<String>): UltraReply = when (f.getOrNull(1)) {
            "SET" -> {
                // A missing code becomes -1, so it never counts as the success code 0.
                val code = f.getOrNull(2)?.toIntOrNull() ?: -1
                // Note that SEC,DENY below falls back to 0, not -1, when its code is missing.
                PinSetResult(code == 0, code)
            }
            "LOGIN" -> LoginResult(f.getOrNull(2)?.toIntOrNull() ?: -1,
                f.getOrNull(3)?.toIntOrNull())
            "LOGOUT" -> LogoutResult
            "CHG" -> PinChangeResult(f.getOrNull(2)?.toIntOrNull() ?: -1)
            "STS" -> PinStatus(
                assigned = (f.getOrNull(2)?.toIntOrNull() ?: 0) != 0,
                sessionOpen = (f.getOrNull(3)?.toIntOrNull() ?: 0) != 0,
                wrongCount = f.getOrNull(4)?.toIntOrNull() ?: 0,
                locked = (f.getOrNull(5)?.toIntOrNull() ?: 0) != 0,
                lockRemainingS = f.getOrNull(6)?.toIntOrNull(),
            )
            "CLR" -> PinChangeResult(f.getOrNull(2)?.toIntOrNull() ?: -1)
            "DENY" -> PortDenied(f.getOrNull(2)?.toIntOrNull() ?: 0)
            else -> Raw(f)
        }

        /**
         * OTA lines without the APP prefix are never decoded and always come back as Raw.
         */
        private fun parseOtaText(f: List<String>): UltraReply = Raw(f)

        private fun parseApp(f: List<String>): UltraReply = when (f.getOrNull(1)) {
            "STS" -> parseStatus(f)
            "IN" -> InputMask(f.getOrNull(2)?.toIntOrNull() ?: 0)
            "OUT" -> {
                // DENY and ERR are checked before the numeric form, so APP,OUT,ERR gives an
                // OutputDenied with both fields null.
                if (f.getOrNull(2) == "DENY") {
                    OutputDenied(
                        index = f.getOrNull(3)?.toIntOrNull(),
                        code = f.getOrNull(4)?.toIntOrNull(),
                    )
                } else if (f.getOrNull(2) == "ERR") {
                    OutputDenied(null, null)
                } else {
                    val idx = f.getOrNull(2)?.toIntOrNull()
                    val on = f.getOrNull(3)?.toIntOrNull()
                    // Any non-zero state means on; for example, APP,OUT,3,1 gives OutputState(3,
                    // true), while APP,OUT,3 stays Raw.
                    if (idx != null && on != null) OutputState(idx, on != 0) else Raw(f)
                }
            }
            "TEST" -> {
                if (f.getOrNull(2) == "DENY") {
                    // The fsm value defaults to -1 when it is missing.
                    TestModeDenied(f.getOrNull(3)?.toIntOrNull() ?: -1)
                } else {
                    // The mode is on unless the third field parses as 0.
                    TestModeState(f.getOrNull(2)?.toIntOrNull() != 0)
                }
            }
            "ESTOP" -> {
                // APP,ESTOP,ERR is reported as OtaError, and a missing result code becomes -1.
                if (f.getOrNull(2) == "DENY") EstopDenied(f.getOrNull(3)?.toIntOrNull() ?: -1)
                else if (f.getOrNull(2) == "ERR") OtaError
                else EstopResult(f.getOrNull(2)?.toIntOrNull() ?: -1)
            }
            "ACK" -> AckResult(f.getOrNull(2)?.toIntOrNull() ?: -1)
            "OTA" -> parseOtaApp(f)
            else -> Raw(f)
        }

        private fun parseStatus(f: List<String>): UltraReply {
            // Only role and node are required; every later status field is optional, so a line
            // like APP,STS,M,1 yields a SystemStatus with zeros and nulls.
            val role = f.getOrNull(2) ?: return Raw(f)
            val node = f.getOrNull(3)?.toIntOrNull() ?: return Raw(f)
            // A dash or a blank state field counts as absent.
            val stateToken = f.getOrNull(9)?.takeIf { it.isNotBlank() && it != "-" }
            // Durum alanı sayı ya da ad olabilir; ad ise kodu UltraCodes'tan çözülür.
            val stateName = stateToken?.takeIf { token -> token.any { !it.isDigit() } }
            // A purely numeric token such as 7 gives state 7 and no stateName; a token such as RUN
            // keeps the name and takes its code from UltraCodes.stateCode.
            val stateCode = stateToken?.toIntOrNull()
                ?: stateName?.let(UltraCodes::stateCode)
            // layout is the size of the payload including the APP and STS tokens, so a line that
            // reaches inputEnable at index 14 reports 15.
            return SystemStatus(
                role = role,
                node = node,
                healthyMask = f.getOrNull(4)?.toIntOrNull() ?: 0,
                inputMask = f.getOrNull(5)?.toIntOrNull() ?: 0,
                outputMask = f.getOrNull(6)?.toIntOrNull() ?: 0,
                uptimeS = f.getOrNull(7)?.toLongOrNull() ?: 0,
                lock = f.getOrNull(8)?.toIntOrNull(),
                inputEnable = f.getOrNull(14)?.toIntOrNull()?.takeIf { it in 0..15 },
                stateName = stateName,
                state = stateCode,
                stopReason = f.getOrNull(10)?.toIntOrNull(),
                hw = f.getOrNull(11)?.toIntOrNull(),
                warn = f.getOrNull(12)?.toIntOrNull()?.let { it != 0 },
                suspect = f.getOrNull(13)?.toIntOrNull()?.let { it != 0 },
                layout = f.size,
            )
        }

        /**
         * Dispatches on the third token because the second is always OTA; CLOSE keeps a missing
         * node as null, whereas OPEN uses 0.
         */
        private fun parseOtaApp(f: List<String>): UltraReply = when (f.getOrNull(2)) {
            "OPEN" -> OtaOpened(f.getOrNull(3)?.toIntOrNull() ?: 0)
            "CLOSE" -> OtaClosed(f.getOrNull(3)?.toIntOrNull())
            "STS" -> OtaStatus(
                open = (f.getOrNull(3)?.toIntOrNull() ?: 0) != 0,
                target = f.getOrNull(4)?.toIntOrNull() ?: 0,
                ok = f.getOrNull(5)?.toIntOrNull() ?: 0,
                failed = f.getOrNull(6)?.toIntOrNull() ?: 0,
                dropped = f.getOrNull(7)?.toIntOrNull() ?: 0,
            )
            "ERR" -> OtaError
            "DENY" -> OtaDenied(f.getOrNull(3)?.toIntOrNull() ?: -1)
            else -> Raw(f)
        }

        private fun parseEvent(f: List<String>): UltraReply {
            // An N in the time position marks the header line; its total defaults to 0.
            if (f.getOrNull(1) == "N")
                return EventHeader(f.getOrNull(2)?.toIntOrNull() ?: 0)
            // f: [EVENT, <t>, <sev>, <name>, detay...]
            val t = f.getOrNull(1)?.toLongOrNull() ?: return Raw(f)
            // Time, severity and name are all required, so EVENT,1200,W gives Raw.
            if (f.size < 4) return Raw(f)
            // Non-numeric detail fields are dropped silently; for example, EVENT,1200,W,X,5,a,7
            // gives the detail list [5, 7].
            val detail = f.drop(4).mapNotNull { it.toIntOrNull() }
            return EventEntry(t, f[2], f[3], detail)
        }

        private fun parseRadar(f: List<String>): UltraReply = when (f.getOrNull(1)) {
            "NONE" -> RadarNone(f.getOrNull(2)?.toIntOrNull() ?: 0)
            "ERR" -> RadarError(f.getOrNull(2)?.toIntOrNull() ?: 0)
            else -> {
                // There is no length check after the node, so RADAR,2 gives a reading for node 2
                // with every other value 0 or false.
                val node = f.getOrNull(1)?.toIntOrNull() ?: return Raw(f)
                RadarReading(
                    node = node,
                    have = (f.getOrNull(2)?.toIntOrNull() ?: 0) != 0,
                    present = (f.getOrNull(3)?.toIntOrNull() ?: 0) != 0,
                    distanceCm = f.getOrNull(4)?.toIntOrNull() ?: 0,
                    hits = f.getOrNull(5)?.toIntOrNull() ?: 0,
                    frames = f.getOrNull(6)?.toIntOrNull() ?: 0,
                    hitPercent = f.getOrNull(7)?.toIntOrNull() ?: 0,
                    minCm = f.getOrNull(8)?.toIntOrNull() ?: 0,
                    maxCm = f.getOrNull(9)?.toIntOrNull() ?: 0,
                    samples = f.getOrNull(10)?.toIntOrNull() ?: 0,
                    estMode = f.getOrNull(11)?.toIntOrNull() ?: 0,
                    percentile = f.getOrNull(12)?.toIntOrNull() ?: 0,
                )
            }
        }

        /**
         * Gate letters are case-sensitive; any unknown token gives Raw, and DENY falls back to -1.
         */
        private fun parseGate(f: List<String>): UltraReply = when (f.getOrNull(1)) {
            "A" -> gateReading(0, f)
            "B" -> gateReading(1, f)
            "DENY" -> GateDenied(f.getOrNull(2)?.toIntOrNull() ?: -1)
            "ERR" -> GateError
            else -> Raw(f)
        }

        /**
         * The first six values default to 0 or false; g4Role, loopActive and loopFault stay null
         * when the line ends early or they are not numeric.
         */
        private fun gateReading(gate: Int, f: List<String>): UltraReply {
            return GateReading(
                gate = gate,
                present = (f.getOrNull(2)?.toIntOrNull() ?: 0) != 0,
                widthCm = f.getOrNull(3)?.toIntOrNull() ?: 0,
                widthFrameCm = f.getOrNull(4)?.toIntOrNull() ?: 0,
                both = (f.getOrNull(5)?.toIntOrNull() ?: 0) != 0,
                degraded = (f.getOrNull(6)?.toIntOrNull() ?: 0) != 0,
                radars = f.getOrNull(7)?.toIntOrNull() ?: 0,
                g4Role = f.getOrNull(8)?.toIntOrNull(),
                loopActive = f.getOrNull(9)?.toIntOrNull(),
                loopFault = f.getOrNull(10)?.toIntOrNull(),
            )
        }
    }
}
