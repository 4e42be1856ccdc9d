package tr.com.aldalia.radarwash

/** Güncelleme için iptal: yalnız kullanıcı (Vazgeç). */
internal class StartUpdateCancelCheck(private val model: DeviceViewModel) : () -> Boolean {
    /**
     * Polled during the update; only the user's cancel flag stops it here.
     */
    override fun invoke(): Boolean = model.cancelRequested
}
