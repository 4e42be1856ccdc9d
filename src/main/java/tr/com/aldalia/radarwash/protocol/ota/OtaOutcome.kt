package tr.com.aldalia.radarwash.protocol.ota

/** Tek OTA denemesinin sonucu. */
sealed interface OtaOutcome {
    /** Aktarım tamam; [ver] yüklenen sürüm, [verified] sürüm etkinleşince karttan okundu mu. */
    data class Updated(val ver: Long, val verified: Boolean) : OtaOutcome

    /** Kullanıcı [stage] aşamasında iptal etti. */
    data class Canceled(val stage: OtaStage) : OtaOutcome

    /** [stage] aşamasında başarısız; [code] kartın bildirdiği hata kodu (varsa). */
    data class Failed(val stage: OtaStage, val reason: String, val code: Int? = null) : OtaOutcome
}
