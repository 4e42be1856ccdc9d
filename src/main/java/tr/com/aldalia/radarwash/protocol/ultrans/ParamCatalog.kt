/*
 * Holds the fixed list of device parameters, each with an id, a name, inclusive bounds, a default
 * and a display unit, and looks them up by id or by case-insensitive name through maps built once
 * from that list. Raw calibration values for ids 36 to 39 convert to centimetres by subtracting
 * CAL_OFS_BIAS, so raw 100 gives 0 cm, 130 gives 30 and 0 gives -100.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * Parametre kataloğu — her parametre sabit id ile adreslenir.
 *
 * CAL (id 36-39) semantiği: 100 = düzeltme yok, cm = raw-100.
 */
object ParamCatalog {

    /**
     * Describes one parameter: min and max are inclusive limits, and unit is appended as written
     * after the numbers, which is why most units carry their own leading space.
     */
    data class ParamDef(
        val id: Int,
        val name: String,
        val min: Int,
        val max: Int,
        val default: Int,
        val unit: String,
        val note: String = "",
    ) {
        /**
         * For W_CM this yields "100..1000 cm"; MOUNT_DEG, whose unit has no space, yields
         * "0..45°", and unitless entries such as FRAME_N yield "3..32".
         */
        fun rangeText(): String = "$min..$max$unit"
        /**
         * Both ends count as valid, so W_CM accepts 100 and 1000 but rejects 99 and 1001.
         */
        fun inRange(v: Int): Boolean = v in min..max
    }

    /** Tüm parametreler, id sırasıyla. */
    val ALL: List<ParamDef> = listOf(
        ParamDef(1, "W_CM", 100, 1000, 300, " cm", "araç genişliği eşiği"),
        ParamDef(2, "WMIN_CM", 50, 500, 150, " cm", "en küçük kabul edilen genişlik"),
        ParamDef(3, "CIKIS_MS", 1000, 30000, 5000, " ms", "yokluk kanıtı (F-1): araç çıkışta sürekli yok"),
        ParamDef(4, "MAXCEV_S", 60, 3600, 900, " s", "en uzun çevrim (F-4: 15 dk)"),
        ParamDef(5, "ONCAL_MS", 0, 10000, 500, " ms"),
        ParamDef(6, "INON_MS", 0, 5000, 200, " ms", "0.12'de etkisiz (radar için RDON_MS/53); 0.11: INON > INOFF"),
        ParamDef(7, "INOFF_MS", 0, 5000, 100, " ms", "0.12'de etkisiz (radar için RDOFF_MS/54); 0.11: INON > INOFF"),
        ParamDef(8, "DBOUNCE_MS", 0, 1000, 50, " ms"),
        ParamDef(9, "TACILIS_MS", 50, 2000, 300, " ms"),
        ParamDef(10, "FRAME_N", 3, 32, 10, "", "radar çerçeve sayısı (0.12 üst sınır 32)"),
        ParamDef(11, "HIT_M", 1, 32, 6, "", "isabet eşiği (0.12 üst sınır 32)"),
        ParamDef(12, "DMIN_CM", 5, 300, 20, " cm"),
        ParamDef(13, "DMAX_CM", 50, 800, 250, " cm", "en uzak kabul edilen mesafe (EK 2: saha 250)"),
        ParamDef(14, "FTMO_MS", 50, 2000, 300, " ms", "çerçeve zaman aşımı"),
        ParamDef(15, "TDM_EN", 0, 1, 0, "", "zaman bölmeli çalışma (EK 2: fabrika = sürekli mod)"),
        ParamDef(16, "TDM_NSLOT", 1, 4, 2, ""),
        ParamDef(17, "TDM_MSK1", 0, 15, 9, "", "dilim 1 düğüm maskesi"),
        ParamDef(18, "TDM_MSK2", 0, 15, 6, "", "dilim 2 düğüm maskesi"),
        ParamDef(19, "TDM_MSK3", 0, 15, 0, ""),
        ParamDef(20, "TDM_MSK4", 0, 15, 0, ""),
        ParamDef(21, "TDM_WIN1", 100, 5000, 1000, " ms"),
        ParamDef(22, "TDM_WIN2", 100, 5000, 1000, " ms"),
        ParamDef(23, "TDM_WIN3", 100, 5000, 1000, " ms"),
        ParamDef(24, "TDM_WIN4", 100, 5000, 1000, " ms"),
        ParamDef(25, "OUT_VFD", 1, 4, 4, "", "fabrika 4; saha kutusu Ç1 — sahada 1 yazılır"),
        ParamDef(26, "OUT_VALVE", 0, 4, 0, "", "vana kanalı (0 = kanal yok)"),
        ParamDef(27, "OUT_LAMP", 0, 4, 0, "", "lamba kanalı (0 = kanal yok)"),
        ParamDef(28, "OUT_WARN", 0, 4, 0, "", "ikaz kanalı (0 = kanal yok)"),
        ParamDef(29, "DEGRD_MS", 100, 5000, 500, " ms"),
        ParamDef(30, "CANGRC_MS", 100, 5000, 500, " ms"),
        ParamDef(31, "TDM_DEAD_MS", 20, 500, 50, " ms", "dilimler arası ölü süre"),
        ParamDef(32, "RBOOT_MS", 0, 2000, 200, " ms", "radar açılış gecikmesi"),
        ParamDef(33, "EST_MODE", 0, 2, 2, "", "0 ortalama, 1 medyan, 2 yüzdelik"),
        ParamDef(34, "EST_PCT", 1, 50, 10, " %", "genişlik kestirim yüzdelik"),
        ParamDef(35, "MOUNT_DEG", 0, 45, 0, "°", "montaj açısı"),
        ParamDef(36, "CAL1_CM", 0, 200, 100, "", "ham ofset: 100 = düzeltme yok"),
        ParamDef(37, "CAL2_CM", 0, 200, 100, ""),
        ParamDef(38, "CAL3_CM", 0, 200, 100, ""),
        ParamDef(39, "CAL4_CM", 0, 200, 100, ""),
        ParamDef(40, "REARM_MS", 0, 60000, 30000, " ms", "yeniden yakalama penceresi (DOCS: CIKIS_REARM_MS)"),
        ParamDef(41, "YONKIL_MS", 1000, 60000, 5000, " ms", "ters yön kilidi süresi (DOCS: YON_KILIDI_MS)"),
        ParamDef(42, "G4_ROL", 0, 2, 0, "", "G4 işlevi: 0 yedek, 1 giriş, 2 çıkış"),
        ParamDef(43, "CLUT_HAR", 1, 255, 2, "", "RD-03E hareket clutter eşiği (fabrika 2)"),
        ParamDef(44, "CLUT_MIK", 1, 255, 8, "", "RD-03E mikro clutter eşiği (fabrika 8)"),
        ParamDef(45, "RADAR_SRC", 0, 1, 0, "", "donanım kimliğinin SALT-OKUR yansıması: 0 PF1 / 1 C1 ([5,3] ile atanır)"),
        ParamDef(46, "YONMAX_S", 10, 600, 120, " s", "ters yön kilidi azami süresi"),
        ParamDef(47, "LOOPSTK_S", 10, 900, 600, " s", "G4 loop takılı kalma süresi"),
        ParamDef(48, "RLOCK_N", 0, 20, 3, "", "ardışık sessiz dilim eşiği (0 = kapalı)"),
        ParamDef(49, "RDPWR_SW", 0, 1, 0, "", "radar beslemesi gerçekten kesilebiliyor mu"),
        ParamDef(50, "OTA_WIN_MIN", 0, 60, 10, " dk", "BLE bakım penceresi (0 = kapalı)"),
        ParamDef(51, "ESZ_MS", 0, 60000, 1000, " ms", "A/B anda kaybolma penceresi (0 = kapalı)"),
        ParamDef(52, "IN_EN", 0, 15, 0, "", "giriş etkinleştirme maskesi (bit0=G1 … bit3=G4; 0 = hiçbir giriş etkin)"),
        ParamDef(53, "RDON_MS", 0, 5000, 200, " ms", "sürekli mod: kesintisiz VAR süresi (RD_ON > RD_OFF)"),
        ParamDef(54, "RDOFF_MS", 0, 5000, 100, " ms", "sürekli mod: VAR→YOK hold süresi"),
    )

    /**
     * Read from ALL on each access; with ids 1 through 54 listed, it is 54.
     */
    val COUNT: Int get() = ALL.size

    /**
     * These maps must stay declared after ALL, because object properties initialise in source
     * order and ALL would otherwise still be null here; associateBy keeps the last entry when two
     * share a key.
     */
    private val byId = ALL.associateBy { it.id }
    /**
     * Keys are uppercased so the name lookup can match regardless of the caller's letter case.
     */
    private val byName = ALL.associateBy { it.name.uppercase() }

    /**
     * Returns null for any id not in the table, such as 0 or 55.
     */
    fun byId(id: Int): ParamDef? = byId[id]
    /**
     * Input is trimmed and uppercased before lookup, so " w_cm " finds W_CM; Kotlin's uppercase()
     * is locale-independent, which keeps names containing "i" matching on a Turkish-locale device.
     */
    fun byName(name: String): ParamDef? = byName[name.trim().uppercase()]

    /** CAL ham → cm (id 36-39). */
    fun calOffsetCm(raw: Int): Int = raw - CAL_OFS_BIAS

    /** CAL ham değerinde düzeltme olmayan nokta. */
    const val CAL_OFS_BIAS = 100
}
