package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * BLE üzerinden gelen bir komut için erişim kararı.
 */
enum class BleAccess {
    /**
     * BlePolicy.of maps every field list to one of these, never null.
     */
    ALLOW,          // yetkisiz çalışır
    NEED_SESSION,   // oturum gerekir
    DENY_WINDOW,    // pencere reddi
    DENY_PORT,      // port reddi
}
