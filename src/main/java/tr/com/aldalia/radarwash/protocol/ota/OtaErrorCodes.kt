package tr.com.aldalia.radarwash.protocol.ota

/** Kartın OTA hata kodları (BEGIN/FIN/ACT,ERR) → kullanıcı metni. */
object OtaErrorCodes {
    /** Kod alanı eksik ya da sayı değilse [OtaText] -1 verir; diğer kodlar numarasıyla gösterilir. */
    fun userText(code: Int): String = when (code) {
        -1 -> "kart hata kodu bildirmedi"
        else -> "FW kodu $code"
    }
}
