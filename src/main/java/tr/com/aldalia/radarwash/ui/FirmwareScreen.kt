/*
 * Renders the firmware tab as three stacked cards for package choice, target choice and the
 * transfer, all driven by the model's fw state flow. User actions never change fw directly:
 * buttons and chips call DeviceViewModel methods, and the screen redraws from the next state that
 * is emitted. The fw.running flag gates the controls. While it is set, package selection is
 * disabled and the start button becomes a cancel button. Private helpers at the end turn stages,
 * signatures, outcomes and millisecond counts into display strings.
 */
package tr.com.aldalia.radarwash.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tr.com.aldalia.radarwash.BuildConfig
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.protocol.ota.FirmwarePackage
import tr.com.aldalia.radarwash.protocol.ota.FirmwareVersion
import tr.com.aldalia.radarwash.protocol.ota.OtaOutcome
import tr.com.aldalia.radarwash.protocol.ota.OtaSignature
import tr.com.aldalia.radarwash.protocol.ota.OtaStage

/**
 * "Firmware" sekmesi: paket seçimi, hedef seçimi ve OTA aktarımı.
 */
@Composable
fun FirmwareScreen(model: DeviceViewModel) {
    // Every read of fw below comes from this one snapshot, so any new state from the model
    // recomposes the whole screen. Collection pauses while the lifecycle is below STARTED.
    val fw by model.fw.collectAsStateWithLifecycle()
    // This is local UI state, kept with remember rather than rememberSaveable, so it resets to
    // false after a configuration change. It can only become true through the chips shown when
    // DEV_HOOKS is set.
    var testChannel by remember { mutableStateOf(false) }

    // SAF seçicisi: seçilen dosya paket olarak modele verilir.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.selectPackage(uri)
    }

    // The column scrolls vertically so the three cards stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ---- Paket seçimi ----
        SectionCard(
            title = "Paket",
            note = "kart yazılımı paketi — bütünlük kendi içinde denetlenir",
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        picker.launch(arrayOf("*/*"))
                    },
                    enabled = !fw.running,
                ) { Text("Dosyadan seç") }
                // Passes the current channel flag to fetchLatestPackage. Without DEV_HOOKS that flag
                // is always false.
                Button(
                    onClick = {
                        fetchLatestPackage(model, testChannel)
                    },
                    enabled = !fw.running,
                ) { Text("Üreticiden çek") }
            }
            DevDetails("Paket biçimi: .llc1 (ULTRANS ailesi) · başlık + imza + SHA-256. Sunucu dosyası: latest.json")

            // Geliştirici derlemesinde kanal seçimi.
            if (BuildConfig.DEV_HOOKS) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(
                        selected = !testChannel,
                        onClick = { testChannel = false },
                        label = { Text("Stabil kanal") },
                    )
                    FilterChip(
                        selected = testChannel,
                        onClick = { testChannel = true },
                        label = { Text("test (geliştirici)") },
                    )
                }
            }

            // pkg is copied into a local val so the null check smart-casts it for the else branch.
            val pkg = fw.pkg
            if (pkg == null) {
                // With no package loaded, the model's message takes the placeholder's place. It is
                // shown in the error colour when fw.failed is set.
                Text(fw.message ?: "Henüz paket seçilmedi.",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (fw.failed) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                KeyValue("Aile", pkg.family)
                KeyValue("Sürüm", pkg.versionText)
                // A worked example: 300 blocks is shown as "300 × 64 B" next to the separate
                // pkg.length byte count.
                KeyValue("Blok", "${pkg.blocks} × 64 B · ${pkg.length} B")
                KeyValue("Kaynak", fw.pkgSource ?: "—")
                KeyValue("İmza", signatureText(pkg))
                // The offset, padding and sequence rows appear only when the package carries a
                // signature trailer.
                val trailer = pkg.signatureTrailer
                if (trailer != null) {
                    KeyValue("İmza yeri",
                        "ofset ${trailer.offset} B (gövde 64 B'ye yuvarlandı) · dolgu ${trailer.padding} B")
                    KeyValue("İmza sırası", "${trailer.seq} (geri sarma koruması)")
                }
                // This warning depends only on pkg.unsigned, independently of whether a trailer is
                // present.
                if (pkg.unsigned) {
                    Text("İMZASIZ paket: sahaya basılmaz. Yalnız tezgâh kartında (ULTRANS-99xx) ve yalnız hata ayıklama derlemesinde kullanılır; release derlemesinde kapı kapalıdır.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary)
                }
                // When supportedBy returns false, the package's own minAppVersionCode is quoted in
                // the error colour. The package stays selectable, and start remains enabled.
                if (!pkg.supportedBy(BuildConfig.VERSION_CODE)) {
                    Text("Bu paket daha yeni bir uygulama istiyor " +
                            "(min versionCode ${pkg.minAppVersionCode}).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error)
                }
            }
            // A non-failure message is shown here in the tertiary colour whether or not a package
            // is loaded. A failure message appears only through the pkg == null branch above and
            // in the transfer card.
            if (fw.message != null && !fw.failed) {
                Text(fw.message!!, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.tertiary)
            }
            // This line is shown only when the model holds release metadata.
            fw.release?.let { r ->
                Text("Yayın: ${r.versionText} · ${r.size} B · kanal ${r.channel}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // ---- Hedef ----
        SectionCard(
            title = "Hedef",
            note = "MASTER doğrudan; düğüm 1..4 master üzerinden aktarılır",
        ) {
            // The row scrolls horizontally so the five chips fit on narrow screens.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A target of 0 stands for MASTER. Node chips compare fw.target with the Int n
                // and pass the same n to setTarget.
                FilterChip(
                    selected = fw.target == 0,
                    onClick = { model.setTarget(0) },
                    label = { Text("MASTER") },
                )
                (1..4).forEach { n ->
                    FilterChip(
                        selected = fw.target == n,
                        onClick = { model.setTarget(n) },
                        label = { Text("Düğüm $n") },
                    )
                }
            }
            // The explanatory text switches wholly on target == 0. Every other value is described
            // as a node relay, with the node number inserted.
            Text(
                if (fw.target == 0)
                    "MASTER: kart yükleyiciye geçer ve yeniden başlar; uygulama aynı modüle yeniden bağlanmayı dener. Bu yol sahada donanımla doğrulanmadı."
                else
                    "Düğüm ${fw.target}: master, hedef düğüm üzerinden aktarım oturumu açar. " +
                    "Koşullar: master rolü, süren çevrim yok, açık çıkış yok. Kopmada aynı komut eksik bloktan devam eder. " +
                    "Sıra kuralı (DOCS/19 §6): önce MASTER aynı sürüme çıkmalı — eski master yeni slave'in kalite çerçevesini ölçüm sanar.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            DevDetails(
                if (fw.target == 0) "MASTER hedefi: yükleyiciye geçiş komutu + reset."
                else "Hedef düğüm ${fw.target}: röle oturumu komutu; hedef düğüm alanı zorunlu.")
        }

        // ---- Aktarım ----
        SectionCard(title = "Aktarım") {
            // The whole progress block is skipped until the model publishes a progress value.
            fw.progress?.let { p ->
                Text("Aşama: ${stageText(p.stage)} · ${p.blocksConfirmed}/${p.totalBlocks} blok",
                    style = MaterialTheme.typography.bodyMedium)
                // percent is scaled to the 0..1 range the indicator expects, so a percent of 37
                // gives 0.37f.
                LinearProgressIndicator(
                    progress = p.percent / 100f,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("%${p.percent} · gönderilen ${p.blocksSent} · kart durumu ${p.cardState}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A null etaMs shows the "calculating" text instead of a remaining time. For
                // example, an etaMs of 95000 gives " · kalan ~1:35".
                val eta = p.etaMs?.let { " · kalan ~${it.duration()}" } ?: " · kalan süre hesaplanıyor…"
                Text("Geçen ${p.elapsedMs.duration()}$eta",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            fw.message?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = if (fw.failed) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // An outcome can appear alongside a still-present progress value. In that case the
            // final elapsed time is appended, so an elapsedMs of 65000 adds " · 1:05".
            fw.outcome?.let { o ->
                // İlerleme varsa geçen süre sonuca eklenir.
                val elapsed = fw.progress?.let { " · ${it.elapsedMs.duration()}" } ?: ""
                Text(outcomeText(o) + elapsed,
                    style = MaterialTheme.typography.bodySmall,
                    color = when (o) {
                        is OtaOutcome.Updated -> MaterialTheme.colorScheme.tertiary
                        is OtaOutcome.Canceled -> MaterialTheme.colorScheme.onSurfaceVariant
                        is OtaOutcome.Failed -> MaterialTheme.colorScheme.error
                    })
            }
            // fw.running chooses between the two buttons. Start needs a loaded package, and cancel
            // is disabled while fw.canceling is true, so repeated taps cannot issue a second
            // cancelUpdate.
            if (fw.running) {
                OutlinedButton(
                    onClick = {
                        model.cancelUpdate()
                    },
                    // İptal sürerken buton kilitli.
                    enabled = !fw.canceling,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (fw.canceling) "İptal ediliyor…" else "İptal et") }
            } else {
                Button(
                    onClick = {
                        model.startUpdate()
                    },
                    enabled = fw.pkg != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Aktarımı başlat") }
            }
            Text("Güncelleme yazma işlemidir — PIN oturumu kapalıysa kart reddeder. Önce oturum açın. Aktarım sırasında yoklama durur (kart tek telli).",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        }
    }
}

/**
 * This when covers every OtaStage constant without an else, so adding a stage forces a label here.
 * The labels are shared by the progress line and outcomeText.
 */
private fun stageText(s: OtaStage) = when (s) {
    OtaStage.IDENT -> "kimlik"
    OtaStage.BEGIN -> "başlatma"
    OtaStage.BLOCKS -> "blok aktarımı"
    OtaStage.FINISH -> "bitirme (CRC)"
    OtaStage.ACTIVATE -> "etkinleştirme"
}

/**
 * A missing trailer short-circuits to the unsigned text. Otherwise kind 1 is labelled Ed25519, any
 * other kind is shown as its number, and the key id and the signature's byte count follow.
 */
private fun signatureText(pkg: FirmwarePackage): String {
    val t = pkg.signatureTrailer ?: return "YOK — imzasız (yalnız tezgâh)"
    val kind = when (t.kind) { OtaSignature.KIND_ED25519 -> "Ed25519"; else -> "tür ${t.kind}" }
    return "$kind · anahtar ${t.keyIdHex} · ${t.signature.size} B"
}

/**
 * Milliseconds are truncated to whole seconds and negatives are clamped to 0. For example, 125000
 * gives "2:05", 999 gives "0:00" and 3725000 gives "62:05", because minutes never roll over into
 * hours.
 */
private fun Long.duration(): String {
    val s = (this / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * The Updated wording depends on o.verified. For Failed, the " · kod" segment is included only
 * when o.code is non-null, and the stage label comes from stageText.
 */
private fun outcomeText(o: OtaOutcome): String = when (o) {
    is OtaOutcome.Updated ->
        if (o.verified) "Sonuç: başarılı · sürüm ${FirmwareVersion.format(o.ver)} karttan doğrulandı"
        else "Sonuç: aktarım tamam · sürüm ${FirmwareVersion.format(o.ver)} · devir BLE'den doğrulanamadı"
    is OtaOutcome.Canceled ->
        "Sonuç: kullanıcı iptal etti (${stageText(o.stage)}) — kart oturumu kapatıldı"
    is OtaOutcome.Failed ->
        "Sonuç: başarısız · aşama ${stageText(o.stage)}${o.code?.let { " · kod $it" } ?: ""} — ${o.reason}"
}
