/*
 * Decides from a command's split fields whether it may run over BLE outright, needs a session, or
 * is refused by window or port rules. The decision reads only the class, the subclass and the
 * first argument. For some subclasses it also uses how many fields arrived, along with the
 * slaveRole flag, which turns several session or window verdicts into DENY_PORT. Any class outside
 * 1 to 6 is refused at port level.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * Komut sınıfı/alt sınıfı → BLE erişim kararı tablosu.
 */
object BlePolicy {
    /**
     * These ids are matched as exact strings against the first argument of a class 2 subclass 2
     * command, so "2|2|50" from a non-slave device gets DENY_WINDOW while "2|2|12" needs a
     * session.
     */
    private val WINDOW_WRITE_IDS = setOf("49", "50", "52")   // 2|2 ile yazılması pencere reddi alan id'ler

    /**
     * @param fields komut alanları: [0] sınıf, [1] alt sınıf, [2] ilk argüman
     * @param slaveRole cihaz slave rolündeyse bazı komutlar port düzeyinde reddedilir
     */
    fun of(fields: List<String>, slaveRole: Boolean = false): BleAccess {
        // getOrNull turns missing fields into null instead of throwing, so an empty list falls to
        // the unknown-class branch, and ["1"] alone is allowed because its null subclass counts
        // like "1".
        val sinif = fields.getOrNull(0)
        val alt = fields.getOrNull(1)
        val arg1 = fields.getOrNull(2)
        return when (sinif) {
            "1" -> if (alt == null || alt == "1") BleAccess.ALLOW else BleAccess.DENY_PORT
            "2" -> when (alt) {
                "3" -> if (slaveRole) BleAccess.DENY_PORT else BleAccess.NEED_SESSION
                "2" -> if (slaveRole) BleAccess.DENY_PORT else {
                    if (arg1 in WINDOW_WRITE_IDS) BleAccess.DENY_WINDOW else BleAccess.NEED_SESSION
                }
                else -> BleAccess.NEED_SESSION
            }
            "3" -> if (alt == "1") BleAccess.ALLOW
            else if (slaveRole) BleAccess.DENY_PORT else BleAccess.DENY_WINDOW
            "4" -> when (alt) {
                // Several class 4 subclasses depend on the field count: ["4","9"] is allowed but
                // ["4","9","x"] is port-denied, and subclass 1 is refused only once a fourth field
                // is present.
                null, "0", "2", "5", "6", "8" -> BleAccess.ALLOW
                "1" -> if (fields.size < 4) BleAccess.ALLOW
                       else if (slaveRole) BleAccess.DENY_PORT else BleAccess.DENY_WINDOW
                "3" -> if (fields.size < 3) BleAccess.ALLOW
                       else if (arg1 == "0") BleAccess.ALLOW else BleAccess.DENY_WINDOW
                "4" -> BleAccess.NEED_SESSION
                "7" -> BleAccess.NEED_SESSION
                "9" -> if (fields.size >= 3) BleAccess.DENY_PORT else BleAccess.ALLOW
                "10" -> if (slaveRole) BleAccess.DENY_PORT
                        else if (fields.size >= 3) BleAccess.NEED_SESSION else BleAccess.ALLOW
                "14" -> BleAccess.NEED_SESSION
                "21" -> BleAccess.DENY_PORT
                "22" -> if (fields.size >= 3) BleAccess.DENY_PORT else BleAccess.ALLOW
                else -> BleAccess.NEED_SESSION
            }
            "5" -> if (alt == "1") BleAccess.ALLOW
            else if (alt == "3") BleAccess.DENY_WINDOW
            else BleAccess.DENY_PORT
            "6" -> when (alt) {
                "1" -> BleAccess.ALLOW
                "2" -> BleAccess.ALLOW
                "3" -> if (fields.size >= 4) BleAccess.NEED_SESSION else BleAccess.DENY_PORT
                "4" -> BleAccess.ALLOW
                else -> BleAccess.DENY_PORT
            }
            // bilinmeyen sınıf → reddet
            else -> BleAccess.DENY_PORT
        }
    }
}
