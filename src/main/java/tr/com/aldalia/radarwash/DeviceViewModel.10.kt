package tr.com.aldalia.radarwash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.ble.BleUltraLink
import tr.com.aldalia.radarwash.ble.DemoUltraLink
import tr.com.aldalia.radarwash.net.HttpUrlGetter
import tr.com.aldalia.radarwash.protocol.ota.FirmwareDownloader
import tr.com.aldalia.radarwash.protocol.ota.FirmwareFetch
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.FirmwareVersion
import tr.com.aldalia.radarwash.protocol.ota.OtaOutcome
import tr.com.aldalia.radarwash.protocol.ota.OtaPolicy
import tr.com.aldalia.radarwash.protocol.ota.OtaRelayClient
import tr.com.aldalia.radarwash.protocol.ota.OtaStage
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient

class DeviceViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    // Çalışan güncellemenin iptal bayrağı; relay akışı bunu yoklar.
    @Volatile private var cancelRequested = false

    private var client: UltraClient? = null
    private var demoLink: DemoUltraLink? = null
    // Gerçek bağlantı (demo değil).
    private var link: BleUltraLink? = null

    private val _ui = MutableStateFlow(UiState())

    private val _fw = MutableStateFlow(FirmwareState())

    /** latest.json'dan paket çek: testChannel ise test kanalı, değilse ürün kanalı. Sonuç/hata ekranda. */
    fun fetchLatest(testChannel: Boolean = false) {
        viewModelScope.launch {
            _fw.value = _fw.value.copy(
                running = true, note = "latest.json okunuyor…",
                noteError = false)
            val dl = if (testChannel) FirmwareDownloader.test(HttpUrlGetter())
                else FirmwareDownloader.product(HttpUrlGetter())
            // On failure the copy keeps any previously fetched pkg, so it can still be uploaded.
            when (val f = dl.fetch(14)) {
                is FirmwareFetch.Ok -> _fw.value = _fw.value.copy(
                    pkg = f.pkg, channel = "latest.json (${f.release.channel})", release = f.release,
                    running = false, note = "İndirildi ve doğrulandı: ${f.pkg.family} " +
                        f.pkg.versionText, noteError = false)
                is FirmwareFetch.Failed -> _fw.value = _fw.value.copy(
                    fetchError = f.reason, running = false,
                    note = f.reason, noteError = true)
            }
        }
    }

    fun setTarget(target: Int) { _fw.value = _fw.value.copy(target = target) }

    /**
     * Paket yüklenemiyorsa nedenini döndürür, yüklenebiliyorsa null.
     * İmzasız pakete izin yok; tezgâh istisnası OtaPolicy'ye göre (debug + bağlantı adı).
     */
    private fun uploadBlockedReason(pkg: FirmwarePackage): String? {
        val bench = OtaPolicy.benchException(BuildConfig.DEBUG, _ui.value.linkName)
        return try { pkg.assertUploadable(false, bench); null }
        catch (e: Throwable) { e.message }
    }

    /** Çalışan güncellemeyi iptal et. */
    fun cancelUpdate() {
        val f = _fw.value
        // Only one cancel request per run; it is ignored when nothing is running.
        if (f.running && !f.canceling) {
            cancelRequested = true
            _fw.value = f.copy(canceling = true, note = "İptal isteniyor — kart oturumu temizleniyor…")
        }
    }

    /**
     * Güncellemeyi başlat — hedefe göre iki yol. Hedef 0 (master) → masterUpdate.
     * Diğer hedefler → master üzerinden OtaRelayClient; bu yolda kartın master sürümü
     * paketle aynı olmalı.
     */
    fun startUpdate() {
        val f = _fw.value
        // A second start while one is running is ignored.
        if (f.running) return
        val pkg = f.pkg ?: return
        val c = client
        if (c == null) {
            _fw.value = f.copy(note = "Önce karta bağlanın", noteError = true); return
        }
        if (!pkg.supportedBy(14)) {
            _fw.value = f.copy(note = "Paket daha yeni bir uygulama istiyor (en az versionCode ${pkg.minAppVersionCode})", noteError = true); return
        }
        uploadBlockedReason(pkg)?.let { why ->
            _fw.value = f.copy(note = why, noteError = true); return
        }
        // Cleared before launch so a cancel left from an earlier run cannot abort this one.
        cancelRequested = false
        // Old progress and result are cleared so the previous run's values do not show.
        _fw.value = f.copy(progress = null, canceling = false, result = null,
            running = true, note = "Aktarım başlıyor…", noteError = false)
        viewModelScope.launch {
            val conn = link
            val scope = viewModelScope
            // Target is taken from the snapshot at start, so setTarget during a run does not
            // redirect it.
            val target = f.target
            // Reads the current state on each call so notes set meanwhile, such as canceling, are
            // kept.
            val emit: (OtaProgress) -> Unit = { p -> _fw.value = _fw.value.copy(progress = p) }
            // Polling stays off for the whole transfer and resumes afterwards only if a client is
            // still set.
            stopPolling()
            val r = try {
                if (target == 0) {
                    masterUpdate(c, conn, pkg, emit)
                } else {
                    val master = masterFirmwareVersion(c)
                    // An unreadable master version (null) does not block the relay; only a known
                    // version that differs from the package stops it.
                    if (master != null && master != pkg.version) {
                        OtaOutcome.Failed(OtaStage.IDENT,
                            "önce MASTER güncellenmeli — kart ${FirmwareVersion.format(master)}, " +
                                "paket ${pkg.versionText}. Eski master yeni slave'in kalite " +
                                "çerçevesini ölçüm sanar (DOCS/19 §6)")
                    } else {
                        // With no real link the relay runs over the demo link; the cancel flag is
                        // read through a lambda so each poll sees the current value.
                        OtaRelayClient(c, conn ?: demoLink!!, scope)
                            .update(target, pkg, { cancelRequested }, emit)
                    }
                }
            } catch (cc: CancellationException) {
                // Coroutine iptali yutulmasın; aşağıdaki Exception yakalamasından önce yeniden fırlat.
                throw cc
            } catch (e: Exception) {
                // Any other exception is reported as a BLOCKS failure, whatever step threw it; the
                // message falls back to the class name, then "hata".
                OtaOutcome.Failed(OtaStage.BLOCKS, e.message ?: (e::class.simpleName ?: "hata"))
            }
            val msg = when (r) {
                is OtaOutcome.Updated -> if (r.verified)
                    "Güncelleme tamam: ${FirmwareVersion.format(r.ver)} — sürüm karttan doğrulandı"
                else
                    "Aktarım tamam: ${FirmwareVersion.format(r.ver)} — devir BLE'den doğrulanamadı " +
                        "(slave sürümü master üzerinden okunamıyor)"
                is OtaOutcome.Canceled -> "Güncelleme iptal edildi — kart oturumu kapatıldı"
                is OtaOutcome.Failed -> "Güncelleme BAŞARISIZ (${when (r.stage) {
                    OtaStage.IDENT -> "kimlik"; OtaStage.BEGIN -> "başlatma"
                    OtaStage.BLOCKS -> "blok aktarımı"; OtaStage.FINISH -> "bitirme"
                    OtaStage.ACTIVATE -> "etkinleştirme"
                }}): ${r.reason}${r.code?.let { " (kod $it)" } ?: ""}"
            }
            // Reset again so the flag never outlives the run it belonged to.
            cancelRequested = false
            _fw.value = _fw.value.copy(running = false, canceling = false, result = r, note = msg,
                                        noteError = r is OtaOutcome.Failed)
            log(msg)
            // Bağlantı hâlâ varsa yoklamayı yeniden başlat.
            if (client != null) startPolling()
        }
    }


}
