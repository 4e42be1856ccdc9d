package tr.com.aldalia.radarwash

/** Master güncellemede iptal = yalnız kullanıcı (Vazgeç). */
internal class MasterUpdateCancelCheck(private val model: DeviceViewModel) : () -> Boolean {
    /**
     * Read fresh on every call, so a cancel set mid-update is seen.
     */
    override fun invoke(): Boolean = model.cancelRequested
}
