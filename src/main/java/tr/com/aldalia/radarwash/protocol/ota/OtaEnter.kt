package tr.com.aldalia.radarwash.protocol.ota

/** Bootloader'a giriş isteğinin sonucu. */
sealed interface OtaEnter {
    /** Kart BL'e geçti. */
    data object Ok : OtaEnter

    /** Kart reddetti; [code] ret kodu (yoksa null). */
    data class Denied(val code: Int?) : OtaEnter

    /** Kart bir kelimeyle reddetti (ör. LOCKED, BUSY, DENY). */
    data class Refused(val word: String) : OtaEnter

    /** Yanıt yok. */
    data object Silent : OtaEnter
}
