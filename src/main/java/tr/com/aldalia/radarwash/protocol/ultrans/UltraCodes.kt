/*
 * Turns numeric result, deny, stop, lock and state codes and event names reported by the board
 * firmware into Turkish operator text. Everything sits in one stateless object: constants name the
 * code values, and most functions map one code family through a `when` whose unmatched values fall
 * back to a text carrying the raw number. Name lookups return null instead, so the caller picks
 * the fallback. Nullable parameters treat null as "field not reported", which is kept separate
 * from code 0. Deny code 10 (maintenance window closed) recurs across several families, and
 * PortDeny wraps one access-deny code with flags derived from it.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * Holds no state, so every function gives the same text for the same input and can be called from
 * any thread.
 */
object UltraCodes {
    // --- errc tabloları ---
    const val PIN_OK = 0
    const val PIN_FORMAT = 1
    const val PIN_WRONG = 2
    const val PIN_LOCKED = 3
    const val PIN_UNASSIGNED = 4
    const val PIN_ALREADY_SET = 5
    const val PIN_NV_ERROR = 6

    /**
     * Shared window-closed code used by cfgErrorText, layoutText and PortDeny, which all return
     * WINDOW_CLOSED_TEXT for it; otaDenyText answers 10 with its own update-specific wording
     * instead.
     */
    const val WINDOW_DENY_CODE = 10
    const val WINDOW_CLOSED_TEXT =
        "Bak\u0131m penceresi kapal\u0131: kart\u0131 kapat\u0131p a\u00e7\u0131n, 10 dk i\u00e7inde tekrar deneyin"

    /**
     * PARAM_OK has no branch in paramText, so a result of 0 goes through the else branch and
     * yields "FW kodu 0"; callers should check for success before asking for text.
     */
    const val PARAM_OK = 0
    const val PARAM_RANGE = 1
    const val PARAM_UNKNOWN_ID = 2
    const val PARAM_BUSY = 3
    const val PARAM_MASTER_ONLY = 4
    const val PARAM_NV = 5

    /**
     * ACK results have no named values 1 or 3; ackText sends those to its generic "FW kodu"
     * branch.
     */
    const val ACK_OK = 0
    const val ACK_NONE_PENDING = 2
    const val ACK_MASTER_ONLY = 4

    /**
     * STOP_NONE (0) means the board reported that there is no stop reason, which stopReasonText
     * keeps apart from a null, unreported reason.
     */
    const val STOP_NONE = 0
    const val STOP_ESTOP = 1
    const val STOP_LOW_WATER = 2
    const val STOP_VFD = 3
    const val STOP_CAN = 4
    const val STOP_HEALTH = 5
    const val STOP_CYCLE_MAX = 6

    /**
     * Values read by lockText, where null means the board did not send the lock field at all.
     */
    const val LOCK_NONE = 0
    const val LOCK_DIRECTION = 1
    const val LOCK_STOP_ACK = 2

    /** FW tanımı sırası: 0 IDLE,1 ARAC_GIRDI,2 YIKAMA,3 CIKIS_GORULDU,
     *  4 CIKIS_TEMIZ,5 STOPPED,6 ARAC_GORUNMEZ. */
    const val FSM_IDLE = 0
    const val FSM_ARAC_GIRDI = 1
    const val FSM_YIKAMA = 2
    const val FSM_CIKIS_GORULDU = 3
    const val FSM_CIKIS_TEMIZ = 4
    const val FSM_STOPPED = 5
    const val FSM_ARAC_GORUNMEZ = 6

    /** Yerleşim ayarını desteklemeyen kart — ayar ekranı salt-okunur kalmalı. */
    const val LAYOUT_UNSUPPORTED_TEXT =
        "Bu kart yerle\u015fim ayar\u0131n\u0131 desteklemiyor (FW v0.13 \u00f6ncesi) " +
            "\u2014 ayarlar salt-okunur"

    fun paramText(code: Int): String = when (code) {
        PARAM_RANGE -> "de\u011fer FW s\u0131n\u0131rlar\u0131n\u0131n d\u0131\u015f\u0131nda"
        PARAM_UNKNOWN_ID -> "parametre kimli\u011fi FW'de tan\u0131ms\u0131z"
        PARAM_BUSY -> "\u00e7evrim/hareket s\u00fcr\u00fcyor \u2014 de\u011fi\u015ftirilemez"
        PARAM_MASTER_ONLY -> "yaln\u0131z MASTER d\u00fc\u011f\u00fcm yazabilir"
        PARAM_NV -> "kart kal\u0131c\u0131 belle\u011fe yazamad\u0131 \u2014 de\u011fer UYGULANMADI (eski de\u011fer ge\u00e7erli)"
        else -> "FW kodu $code"
    }

    /**
     * lockRemainingS is read only in the PIN_LOCKED branch; for example pinText(3, 42) puts 42
     * seconds into the message, and pinText(3) falls back to the text saying the firmware did not
     * give a lock time.
     */
    fun pinText(code: Int, lockRemainingS: Int? = null): String = when (code) {
        PIN_OK -> "PIN do\u011fru"
        PIN_FORMAT -> "PIN bi\u00e7imi ge\u00e7ersiz (en az 6 hane)"
        PIN_WRONG -> "PIN yanl\u0131\u015f"
        PIN_LOCKED -> if (lockRemainingS != null)
            "\u00c7ok hatal\u0131 deneme \u2014 $lockRemainingS sn sonra tekrar deneyin"
        else
            "\u00c7ok hatal\u0131 deneme \u2014 kilit s\u00fcresi FW yan\u0131t\u0131nda belirtilmedi"
        PIN_UNASSIGNED -> "Kartta PIN atanmam\u0131\u015f (\u00fcretim istasyonu atar)"
        PIN_ALREADY_SET -> "PIN zaten atanm\u0131\u015f \u2014 de\u011fi\u015ftirmek i\u00e7in eski PIN gerekir"
        PIN_NV_ERROR -> "PIN NV belle\u011fe yaz\u0131lamad\u0131"
        else -> "FW kodu $code"
    }

    /**
     * Here null is a real case and not a missing value: it yields the text that manual driving is
     * allowed only in TEST mode while IDLE. Numeric codes 1 and 4 get fixed texts, and any other
     * number, such as 7, becomes "Reddedildi (FW kodu 7)".
     */
    fun outputDenyText(code: Int?): String = when (code) {
        1 -> "Reddedildi: \u00e7\u0131k\u0131\u015f kilidi/\u00e7evrim s\u00fcr\u00fcyor"
        4 -> "Reddedildi: yaln\u0131z MASTER"
        null -> "Reddedildi: yaln\u0131z TEST modu + IDLE iken elle s\u00fcrme yap\u0131labilir"
        else -> "Reddedildi (FW kodu $code)"
    }

    /**
     * Produces the code-style label, with an unknown value like 9 shown as "FSM 9". stateText
     * gives the plain-language label for the same codes. stateCode cannot parse fsmName(0) back,
     * because "IDLE (bekliyor)" carries a suffix and maps to null.
     */
    fun fsmName(state: Int): String = when (state) {
        FSM_IDLE -> "IDLE (bekliyor)"
        FSM_ARAC_GIRDI -> "ARAC_GIRDI"
        FSM_YIKAMA -> "YIKAMA"
        FSM_CIKIS_GORULDU -> "CIKIS_GORULDU"
        FSM_CIKIS_TEMIZ -> "CIKIS_TEMIZ"
        FSM_STOPPED -> "STOPPED"
        FSM_ARAC_GORUNMEZ -> "ARAC_GORUNMEZ"
        else -> "FSM $state"
    }

    /** FSM adını koda çevirir (bilinmeyeni null döner). */
    fun stateCode(name: String): Int? = when (name.trim().uppercase()) {
        "IDLE" -> FSM_IDLE
        "ARAC_GIRDI" -> FSM_ARAC_GIRDI
        "YIKAMA" -> FSM_YIKAMA
        "CIKIS_GORULDU" -> FSM_CIKIS_GORULDU
        "CIKIS_TEMIZ" -> FSM_CIKIS_TEMIZ
        "STOPPED" -> FSM_STOPPED
        "ARAC_GORUNMEZ" -> FSM_ARAC_GORUNMEZ
        else -> null
    }

    /**
     * A null state means the cycle state could not be read, and any other unlisted number is shown
     * in parentheses, for example "Bilinmeyen durum (8)".
     */
    fun stateText(state: Int?): String = when (state) {
        null -> "\u00c7evrim durumu okunam\u0131yor"
        FSM_IDLE -> "Bekliyor"
        FSM_ARAC_GIRDI -> "Ara\u00e7 girdi"
        FSM_YIKAMA -> "Y\u0131kama"
        FSM_CIKIS_GORULDU -> "\u00c7\u0131k\u0131\u015f g\u00f6r\u00fcld\u00fc"
        FSM_CIKIS_TEMIZ -> "\u00c7\u0131k\u0131\u015f temiz"
        FSM_STOPPED -> "DURDU"
        FSM_ARAC_GORUNMEZ -> "Ara\u00e7 g\u00f6r\u00fcnm\u00fcyor (y\u0131kama s\u00fcrer)"
        else -> "Bilinmeyen durum ($state)"
    }

    /**
     * The texts for ESTOP, LOW_WATER and VFD name the G1, G2 and G3 inputs that the operator
     * should check.
     */
    fun stopReasonText(reason: Int?): String = when (reason) {
        null -> "duru\u015f nedeni bildirilmedi"
        STOP_NONE -> "duru\u015f nedeni yok"
        STOP_ESTOP -> "Acil stop (G1'de 24 V yok)"
        STOP_LOW_WATER -> "Su yok (G2 su seviyesi d\u00fc\u015f\u00fck)"
        STOP_VFD -> "\u0130nverter ar\u0131zas\u0131 (G3)"
        STOP_CAN -> "CAN haberle\u015fmesi koptu"
        STOP_HEALTH -> "Radar sa\u011fl\u0131\u011f\u0131 bozuk (d\u00fc\u011f\u00fcm CAN'da yok)"
        STOP_CYCLE_MAX -> "\u00c7evrim s\u00fcresi a\u015f\u0131ld\u0131"
        else -> "FW kodu $reason"
    }

    /** FW olay adından Türkçe açıklama (bilinmeyeni null döner). */
    fun eventText(name: String): String? = when (name.trim().uppercase()) {
        "LOW_WATER" -> "Su seviyesi d\u00fc\u015f\u00fck"
        "VFD_FAULT" -> "\u0130nverter ar\u0131zas\u0131"
        "ESTOP" -> "Acil stop bas\u0131ld\u0131"
        "ESTOP_CLEAR" -> "Acil stop kilidi a\u00e7\u0131ld\u0131"
        "CONT_MODE" -> "S\u00fcrekli mod"
        "CYCLE_START" -> "Y\u0131kama \u00e7evrimi ba\u015flad\u0131"
        "CYCLE_END" -> "Y\u0131kama \u00e7evrimi bitti"
        "CYCLE_MAX" -> "\u00c7evrim s\u00fcresi a\u015f\u0131ld\u0131"
        "CYCLE_RESUME" -> "\u00c7evrim s\u00fcr\u00fcyor"
        "TEST_END" -> "Test modu kapand\u0131 (\u00e7\u0131k\u0131\u015flar kendili\u011finden kapand\u0131)"
        "CAN_LOST" -> "CAN hatt\u0131 koptu"
        "CAN_BACK" -> "CAN hatt\u0131 d\u00fczeldi"
        "CAN_BUSOFF" -> "CAN: hat bus-off"
        "CAN_TX_FAIL" -> "CAN: mesaj onaylanmad\u0131"
        "CAN_RX_LOST" -> "CAN: yan\u0131t gelmiyor"
        "RADAR_LOCK" -> "Radar kilidi kurtar\u0131ld\u0131"
        "RADAR_WEAK" -> "Radar zay\u0131f \u00f6l\u00e7\u00fcm"
        "GATE_RISE" -> "Kap\u0131 temizlendi \u2014 ara\u00e7 alg\u0131land\u0131 (VAR y\u00fckselen kenar\u0131)"
        "ARAC_GORUNMEZ" -> "Ara\u00e7 g\u00f6r\u00fcnmez oldu"
        "DIRECTION_REJ" -> "Ters y\u00f6n reddedildi"
        "DIRECTION_CLR" -> "Ters y\u00f6n kilidi a\u00e7\u0131ld\u0131"
        "DIRECTION_TIMEOUT" -> "Ters y\u00f6n kilidi zaman a\u015f\u0131m\u0131"
        "DEGRADED" -> "Sa\u011fl\u0131k bozuk \u2014 zay\u0131f mod"
        "LOOP_CLEAR" -> "G4 d\u00f6ng\u00fc d\u00fczeldi"
        "LOOP_FAULT" -> "G4 d\u00f6ng\u00fc ar\u0131zas\u0131"
        "CFG_OK" -> "Ayarlar y\u00fcklendi"
        "CFG_FAIL" -> "Ayar hatas\u0131"
        "CFG_DEFAULT" -> "Ayarlar varsay\u0131lana d\u00f6nd\u00fc"
        "CFG_MIGRATED" -> "Ayarlar yeni bi\u00e7ime ta\u015f\u0131nd\u0131"
        "PARAM_NV_FAIL" -> "Parametre kal\u0131c\u0131 belle\u011fe yaz\u0131lamad\u0131 \u2014 de\u011fer uygulanmad\u0131"
        "PARAM_SET" -> "Parametre de\u011fi\u015fti"
        "RADAR_FAULT" -> "Radar ar\u0131zas\u0131"
        "TDM_LOST" -> "Radar zaman dilimi koptu"
        "NODE_LOST" -> "D\u00fc\u011f\u00fcm koptu"
        "NODE_BACK" -> "D\u00fc\u011f\u00fcm geri geldi"
        "SLAVE_BOOT" -> "Slave kart a\u00e7\u0131ld\u0131"
        "BOOT" -> "Kart a\u00e7\u0131ld\u0131"
        "HW_VARIANT" -> "Donan\u0131m s\u00fcr\u00fcm\u00fc"
        "BLE_NAME" -> "Bluetooth ad\u0131 ayarland\u0131"
        "IN_CFG" -> "Giri\u015f yap\u0131land\u0131rmas\u0131 (IN_EN)"
        "OUT_BLOCKED" -> "\u00c7\u0131k\u0131\u015f bloke"
        "WARN_NO_CH" -> "Uyar\u0131 kanal\u0131 atanmam\u0131\u015f"
        "NONE" -> "\u2014"
        "LAYOUT_SET" -> "Yerle\u015fim g\u00fcncellendi"
        "ACK" -> "Duru\u015f onay\u0131 verildi"
        "STOP" -> "Kontroll\u00fc duru\u015f"
        else -> null
    }

    /** TEST_END detail[1] nedeni. */
    fun testEndReasonText(detail: List<Int>): String = when (detail.getOrNull(1)) {
        1 -> "bak\u0131m penceresi kapand\u0131 \u2014 \u00e7\u0131k\u0131\u015flar kapat\u0131ld\u0131"
        2 -> "telefon ba\u011flant\u0131s\u0131 koptu (OK+LOST) \u2014 \u00e7\u0131k\u0131\u015flar kapat\u0131ld\u0131"
        3 -> "2 dk BLE sessizli\u011fi \u2014 \u00e7\u0131k\u0131\u015flar kapat\u0131ld\u0131"
        else -> "\u00e7\u0131k\u0131\u015flar kendili\u011finden kapat\u0131ld\u0131"
    }

    /** Donanım varyant değeri (bilinmeyen değer olduğu gibi döner). */
    fun hwVariantText(variant: String?): String? = when (variant?.trim()?.uppercase()) {
        "0", "PF1" -> "PF1 — fabrika pigtail (radar beslemesi PF1'den)"
        "1", "C1" -> "C1/PB6 — TEZGAH-2 tadilatı (radar beslemesi C1'den)"
        null -> "donan\u0131m kimli\u011fi okunamad\u0131"
        else -> variant
    }

    /**
     * Codes 1, 2 and 4 are configuration failures and 10 is the shared window-closed deny. Code 3
     * has no text of its own and gets "FW kodu 3".
     */
    fun cfgErrorText(code: Int): String = when (code) {
        1 -> "rol/d\u00fc\u011f\u00fcm aral\u0131k d\u0131\u015f\u0131"
        2 -> "EEPROM yaz\u0131lamad\u0131"
        4 -> "ge\u00e7ersiz de\u011fer (varyant 0 = PF1 / 1 = C1)"
        WINDOW_DENY_CODE -> WINDOW_CLOSED_TEXT
        else -> "FW kodu $code"
    }

    /**
     * Code 3 means the G1 button is still physically held, so the latch cannot be released until
     * the button is let go.
     */
    fun estopText(code: Int): String = when (code) {
        0 -> "E-stop kilidi a\u00e7\u0131ld\u0131"
        2 -> "A\u00e7\u0131lacak kilit yok"
        3 -> "G1 h\u00e2l\u00e2 bas\u0131l\u0131 \u2014 fiziksel butonu b\u0131rak\u0131n"
        4 -> "Yaln\u0131z MASTER E-stop kilidini a\u00e7abilir"
        else -> "FW kodu $code"
    }

    /**
     * The ACK_OK text tells the operator that the board will next verify the vehicle is absent, so
     * success does not mean the lane is released immediately.
     */
    fun ackText(code: Int): String = when (code) {
        ACK_OK -> "Duru\u015f onayland\u0131 \u2014 kart bir sonraki ad\u0131mda arac\u0131n yoklu\u011funu do\u011frular"
        ACK_NONE_PENDING -> "Onay bekleyen duru\u015f yok"
        ACK_MASTER_ONLY -> "Yaln\u0131z MASTER d\u00fc\u011f\u00fcm duru\u015fu onaylayabilir"
        else -> "FW kodu $code"
    }

    fun lockText(lock: Int?): String = when (lock) {
        null -> "kart kilit alan\u0131n\u0131 bildirmedi"
        LOCK_NONE -> "serbest"
        LOCK_DIRECTION -> "ters y\u00f6n kilidi — ara\u00e7 ters y\u00f6nde ilerliyor"
        LOCK_STOP_ACK -> "operat\u00f6r onay\u0131 bekliyor (duru\u015f)"
        else -> "kilit kodu $lock"
    }

    /** SLAVE kartta kapı görünümü yok. */
    fun gateDenyText(): String =
        "Kap\u0131 bilgisi yaln\u0131z MASTER d\u00fc\u011f\u00fcmde birle\u015fir; bu kart SLAVE — görünümü yok"

    /**
     * The branches compare against YerlesimLogic error constants and are checked in order, with
     * the first equal value winning; WINDOW_DENY_CODE is tested only after all of them. The format
     * text lists the accepted ranges: W 100..1000 cm, gate spacing 50..3000 cm and codes 0..4.
     */
    fun layoutText(code: Int): String = when (code) {
        YerlesimLogic.ERR_FORMAT -> "Yerle\u015fim bi\u00e7imi/aral\u0131\u011f\u0131 ge\u00e7ersiz " +
            "(W 100..1000 cm, kap\u0131lar aras\u0131 50..3000 cm, kodlar 0..4)"
        YerlesimLogic.ERR_MEMBERSHIP -> "Her kap\u0131da bir sa\u011f + bir sol olmal\u0131; tekrar eden konum olamaz"
        YerlesimLogic.ERR_NV -> "Yerle\u015fim kal\u0131c\u0131 belle\u011fe yaz\u0131lamad\u0131 (NV) — eski kay\u0131t korunuyor"
        YerlesimLogic.ERR_MASTER_ONLY -> "Yerle\u015fim yaln\u0131z MASTER d\u00fc\u011f\u00fcmden yaz\u0131l\u0131r"
        YerlesimLogic.ERR_SUBCOMMAND -> "Bilinmeyen yerle\u015fim alt komutu"
        YerlesimLogic.ERR_CYCLE -> "\u00c7evrim s\u00fcr\u00fcyor — yerle\u015fim yaln\u0131z \u00e7evrim yokken yaz\u0131l\u0131r"
        YerlesimLogic.ERR_RADAR_ONE -> "Kap\u0131 ba\u015f\u0131na 1 radar kapat\u0131lm\u0131\u015f (radar = 1) — yerle\u015fim yaz\u0131lamaz"
        WINDOW_DENY_CODE -> WINDOW_CLOSED_TEXT
        else -> "FW kodu $code"
    }

    /**
     * The source code tells the operator whether the layout came from a stored record (0), from
     * factory values because nothing is stored (1), or from a corrupt record that must be written
     * again (2).
     */
    fun layoutSourceText(kaynak: Int): String = when (kaynak) {
        0 -> "kay\u0131tl\u0131 yerle\u015fim"
        1 -> "kay\u0131t yok — fabrika de\u011ferleri ge\u00e7erli"
        2 -> "yerle\u015fim kayd\u0131 bozuk — yeniden yaz\u0131n"
        else -> "kaynak kodu $kaynak"
    }

    /**
     * Code 3 covers a target node outside 1..4 or a target equal to the relaying node itself.
     */
    fun otaDenyText(code: Int): String = when (code) {
        1 -> "Bu kart master de\u011fil (relay yaln\u0131z MASTER'da)"
        2 -> "\u00c7evrim/IDLE ko\u015fulu sa\u011flanm\u0131yor"
        3 -> "Hedef d\u00fc\u011f\u00fcm ge\u00e7ersiz (1..4, kendisi olamaz)"
        4 -> "A\u00e7\u0131k \u00e7\u0131k\u0131\u015f var — OTA \u00f6ncesi kapat\u0131lmal\u0131"
        5 -> "OTA oturumu zaten a\u00e7\u0131k"
        WINDOW_DENY_CODE -> "Bak\u0131m penceresi kapal\u0131: kart\u0131 kapat\u0131p a\u00e7\u0131n, 10 dakika i\u00e7inde g\u00fcncelleyin."
        else -> "FW kodu $code"
    }

    /**
     * Uses present to tell apart a node that never sent radar data (false) from one whose frame
     * arrived but could not be decoded (true).
     */
    fun radarErrorText(node: Int, present: Boolean): String = if (!present) {
        "Düğüm $node: radar verisi yok (düğüm canlı değil ya da hiç veri göndermedi)"
    } else {
        "Düğüm $node: radar çerçevesi okunamadı"
    }

    /** Erişim reddi (deny kodu): 1 = yalnız UART1, 2 = PIN oturumu gerekli, 10 = bakım penceresi kapalı. */
    data class PortDeny(val code: Int) {
        /**
         * Computed on each access from code, so the text always matches the code a PortDeny was
         * built with.
         */
        val text: String
            get() = when (code) {
                1 -> "Bu yol yaln\u0131z UART1 servis portundan kullan\u0131l\u0131r (fiziksel kablo)"
                2 -> "PIN oturumu gerekli (SEC,DENY,2) — giri\u015f yap\u0131n"
                WINDOW_DENY_CODE -> WINDOW_CLOSED_TEXT
                else -> "FW kodu $code"
            }

        /**
         * Only code 2 means the operator has to log in with a PIN first; code 1 (UART1 only) and
         * code 10 leave this false.
         */
        val needsSession: Boolean get() = code == 2
        /**
         * True for deny code 10 alone, so the caller can show the power-cycle instruction in place
         * of a PIN prompt.
         */
        val windowClosed: Boolean get() = code == WINDOW_DENY_CODE
    }
}
