package tr.com.aldalia.radarwash

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.aldalia.radarwash.net.HttpUrlGetter
import tr.com.aldalia.radarwash.protocol.ota.AppRelease
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.HttpStatusException
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.rec.FieldRecorder
import java.io.File

class DeviceViewModel(application: Application) : AndroidViewModel(application) {
    private var client: UltraClient? = null

    val _ui = MutableStateFlow(UiState())

    private val recorder = FieldRecorder(application)

    companion object

    fun writeParam(id: Int, value: Int) {
        viewModelScope.launch {
            // With no client the call does nothing, and busyOp is never set.
            val c = client ?: return@launch
            _ui.value = _ui.value.copy(busyOp = true, error = null)
            runCatching { c.writeParam(id, value) }
                .onSuccess { reply ->
                    val msg = when (reply) {
                        is UltraReply.ParamWritten -> "Parametre $id = ${reply.value} yazıldı"
                        is UltraReply.ParamError -> "Parametre $id REDDEDİLDİ: " +
                            "${UltraCodes.paramText(reply.code)} (FW kodu ${reply.code})"
                        else -> "Parametre yanıtı: $reply"
                    }
                    _ui.value = _ui.value.copy(busyOp = false, info = msg)
                    log(msg)
                    // Parameters are re-read after every completed write, including a rejected
                    // one, so the screen shows the device's actual values.
                    readParams()
                }
                .onFailure {
                    _ui.value = _ui.value.copy(busyOp = false, error = pinError(it))
                }
        }
    }

    fun clearMessages() {
        _ui.value = _ui.value.copy(error = null, info = null)
    }

    private fun UltraCodesFsm(fsm: Int): String = UltraCodes.fsmName(fsm)

    private fun log(line: String) {
        // The log is kept newest first and capped at 300 lines, so the oldest line is dropped once
        // the cap is reached.
        _ui.value = _ui.value.copy(log = (listOf("${clock()}  $line") + _ui.value.log).take(300))
    }

    // Saat, Türkiye saati (UTC+3) olarak sabit hesaplanır
    private fun clock(): String {
        val t = System.currentTimeMillis() / 1000
        // Worked example: at 22:30:15 UTC, (22 + 3) % 24 = 1, giving "01:30:15"; the hour wraps at
        // midnight but no date is kept.
        return String.format("%02d:%02d:%02d", (t / 3600 + 3) % 24, t / 60 % 60, t % 60)
    }

    // ===== saha kaydı =====
    fun startRecording() {
        val file = recorder.start(recordHeader())
        if (file == null) {
            _ui.value = _ui.value.copy(recordError = "Kayıt dosyası açılamadı (depolama izni/dolu)")
            return
        }
        // recordLines is read from the recorder after start, so it includes any header lines
        // already written.
        _ui.value = _ui.value.copy(
            recording = true, recordFile = file.name, recordLines = recorder.lines,
            shareUri = shareUriOf(file), recordError = null)
        log("Saha kaydı başladı: ${file.name}")
    }

    fun stopRecording() {
        recorder.stop()
        _ui.value = _ui.value.copy(recording = false, recordLines = recorder.lines)
        log("Saha kaydı durduruldu (${recorder.lines} satır)")
    }

    private fun recordHeader(): FieldRecorder.RecordHeader {
        val st = _ui.value
        return FieldRecorder.RecordHeader(
            "0.2.10",
            (Build.MANUFACTURER + " " + Build.MODEL).trim(),
            st.banner,
            st.params[1],
            st.params[13],
            st.params,
            st.layout,
        )
    }

    /** Kayda bir saha notu ekler. */
    fun recordingMarker(note: String) {
        val text = note.trim()
        // Inactivity is checked before the empty-note check, so with no recording running only
        // that error is shown.
        if (!recorder.active) { _ui.value = _ui.value.copy(recordError = "Önce kaydı başlatın"); return }
        if (text.isEmpty()) { _ui.value = _ui.value.copy(recordError = "Not metni boş"); return }
        recorder.marker(text)
        _ui.value = _ui.value.copy(
            recordLines = recorder.lines, info = "Kayda not eklendi: $text")
    }

    /**
     * getUriForFile throws for a file outside the provider's configured paths; sharing is then
     * unavailable, but recording still goes ahead.
     */
    private fun shareUriOf(f: File): String? =
        runCatching {
            FileProvider.getUriForFile(getApplication<Application>(),
                "${getApplication<Application>().packageName}.files", f).toString()
        }.getOrNull()

    /**
     * Yayındaki sürüm bildirimini okur ve yüklü sürümle karşılaştırır. Bilgi
     * okunamazsa kullanıcıya nedeniyle söylenir.
     */
    fun checkAppUpdate() {
        viewModelScope.launch {
            // bu derlemenin sürüm kodu
            val installed = 14
            // Every path sets checked = true, so the UI can tell a check ran even when it failed.
            val update = try {
                val r = HttpUrlGetter()
                    .get("https://updates.example/radarwash/app-latest.json", 65536L)
                val rel = AppRelease.parse(String(r, Charsets.UTF_8))
                if (rel == null) AppUpdate(checked = true,
                    note = "sürüm bildirimi okunamadı (sözleşme dışı)")
                else AppUpdate(
                    checked = true,
                    available = rel.newerThan(installed),
                    mandatory = rel.requiredFor(installed),
                    versionCode = rel.versionCode,
                    versionName = rel.versionName,
                    apkUrl = rel.apkUrl,
                    note = if (rel.newerThan(installed)) null
                           else "güncel sürüm — yayındaki ${rel.versionName} (kod ${rel.versionCode})")
            } catch (e: HttpStatusException) {
                // Only 404 gets its own note; any other HTTP status is reported by its number.
                AppUpdate(checked = true,
                    note = if (e.status == 404) "sürüm bildirimi yayında değil (app-latest.json yok) " +
                        "— öneri dosyası: dist/app-version.json"
                    else "sürüm bildirimi alınamadı (HTTP ${e.status})")
            } catch (e: Exception) {
                AppUpdate(checked = true,
                    note = "sürüm bildirimi denetlenemedi: ${e.message ?: "ağ hatası"}")
            }
            _ui.value = _ui.value.copy(appUpdate = update)
        }
    }

    val _fw = MutableStateFlow(FirmwareState())

    /** Seçilen dosyadan ürün yazılımı paketini okur ve doğrular. */
    fun selectPackage(uri: Uri) {
        viewModelScope.launch {
            // A null stream and a read exception both end up as null and are reported the same
            // way.
            val bytes = runCatching {
                getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            if (bytes == null) { _fw.value = _fw.value.copy(message = "Dosya okunamadı", error = true); return@launch }
            try {
                val pkg = FirmwarePackage.parse(bytes)
                // A blocking reason replaces the success text and flags an error, but the parsed
                // package is still stored in the state.
                val blocked = uploadBlockedReason(pkg)
                _fw.value = _fw.value.copy(pkg = pkg, pkgSource = "dosya",
                    message = if (blocked == null) "Paket doğrulandı: ${pkg.family} " +
                        "${pkg.versionText} — ${pkg.blocks} blok, ${pkg.length} B" +
                        (if (pkg.unsigned) " · İMZASIZ (yalnız tezgâh)" else "") else blocked,
                    error = blocked != null)
            } catch (e: Exception) {
                // A parse failure clears any package chosen earlier, so a stale one cannot stay
                // selected.
                _fw.value = _fw.value.copy(pkg = null, message = "Paket geçersiz: ${e.message}", error = true)
            }
        }
    }
}
