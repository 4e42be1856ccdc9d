/*
 * Draws the service screen: a two-tab strip on top, and below it either YerlesimScreen or a
 * scrolling column of three maintenance cards. Every card reads the UiState passed in and sends
 * user actions to DeviceViewModel (setHwVariant, setTestMode, writeOutput, pulseOutput,
 * loadRelayChannelSetup); the screen never changes device data itself. The only local state is
 * kept with remember: the chosen tab, the pending hardware variant with its confirm flag, and
 * whether the hold button is pressed. Most actions are disabled while state.busy is set, and relay
 * actions also need test mode on and an open PIN session.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.DeviceViewModel.UiState
import tr.com.aldalia.radarwash.protocol.ultrans.SahaLogic
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals

/**
 * Parameter id used as a key into state.params for the maintenance window length in minutes; the
 * text falls back to 10 when the table has no entry for it.
 */
private const val PARAM_OTA_WIN_MIN = 50

/** Servis sekmeleri: 0 = Bakım içeriği (Kart kimliği / Test modu / Röle), 1 = Yerleşim. */
private const val TAB_BAKIM = 0
/**
 * Tab indices are compared only against the local view value; they are never sent to the model.
 */
private const val TAB_YERLESIM = 1

/** Servis ekranı: üstte Bakım / Yerleşim sekme şeridi, altında seçili sekmenin içeriği.
 *  Bakım sekmesi Kart kimliği / Test modu / Röle testi kartlarını, Yerleşim sekmesi
 *  [YerlesimScreen]'i gösterir. Sekme durumu bu yerel bileşende tutulur. */
@Composable
fun ServisScreen(model: DeviceViewModel, state: UiState, sessionOpen: Boolean) {
    // 0 = Bakım, 1 = Yerleşim.
    var view by remember { mutableStateOf(TAB_BAKIM) }

    // The tab strip sits at the top, and the selected tab's content fills the rest of the column.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Sekme şeridi — iki yalnızca-metin etiket. Seçili olan dolgulu, diğeri çerçeveli;
        // basınca o sekmeye geçer.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The same label is drawn as a filled Button when its tab is selected and as an
            // OutlinedButton otherwise. Both branches set the same value, so pressing the already
            // selected tab changes nothing.
            if (view == TAB_BAKIM) {
                Button(
                    onClick = { view = TAB_BAKIM },
                ) { Text("Bakım") }
            } else {
                OutlinedButton(
                    onClick = { view = TAB_BAKIM },
                ) { Text("Bakım") }
            }
            if (view == TAB_YERLESIM) {
                Button(
                    onClick = { view = TAB_YERLESIM },
                ) { Text("Yerleşim") }
            } else {
                OutlinedButton(
                    onClick = { view = TAB_YERLESIM },
                ) { Text("Yerleşim") }
            }
        }

        // Any view value other than TAB_YERLESIM falls through to the maintenance content, so an
        // unknown index still shows BakimContent.
        if (view == TAB_YERLESIM) {
            YerlesimScreen(model, state)
        } else {
            BakimContent(model, state, sessionOpen)
        }
    }
}

/** Bakım sekmesi: kaydırılabilir sütunda üç kart. */
@Composable
private fun BakimContent(model: DeviceViewModel, state: UiState, sessionOpen: Boolean) {
    // verticalScroll comes before padding in the chain, so the padding is inside the scrolled area
    // and moves with the cards.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Cards are stacked top to bottom in this call order, with 12.dp between them.
        IdentityCard(model, state)
        TestModeCard(model, state)
        RelayTestCard(model, state, sessionOpen)
    }
}

// ───────────────────────────── Kart kimliği ─────────────────────────────

@Composable
private fun IdentityCard(model: DeviceViewModel, state: UiState) {
    // current is -1 when cfg or variant is null or not recognised. In that case neither radio
    // starts selected, and both action buttons stay disabled until the user picks a line.
    val current = variantSource(state.cfg?.variant)
    // Seçili hat yerel durumda; bağlantı ya da okunan kimlik değişince okunan değere sıfırlanır.
    var selected by remember(state.conn, current) { mutableStateOf(current) }
    // The confirm flag has no key, so an open dialog stays open across state updates until it is
    // confirmed or dismissed.
    var confirm by remember { mutableStateOf(false) }
    SectionCard("Kart kimliği (donanım)",
        note = "radar beslemesinin hangi hattan geldiğini söyler; yazma kartı yeniden başlatır") {
        Text("Okunan kimlik", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
        // A null variant is shown in the warning tone, so a missing read stands out from a real
        // value.
        Text(
            UltraCodes.hwVariantText(state.cfg?.variant).orEmpty(),
            color = if (state.cfg?.variant == null) toneColor(Tone.WARN) else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
        HorizontalDivider()
        // Radio indices 0 = PF1 and 1 = C1 match variantSource, and the same index is passed to
        // setHwVariant.
        VariantRow(
            title = "PF1",
            detail = UltraCodes.hwVariantText("PF1").orEmpty(),
            selected = selected == 0,
            enabled = !state.busy,
            onSelect = { selected = 0 },
        )
        VariantRow(
            title = "C1",
            detail = UltraCodes.hwVariantText("C1").orEmpty(),
            selected = selected == 1,
            enabled = !state.busy,
            onSelect = { selected = 1 },
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The button is enabled only when the choice differs from the value read. For example,
            // current 0 with selected 1 enables it, and picking PF1 again disables it.
            Button(
                onClick = { confirm = true },
                enabled = !state.busy && selected != current,
            ) { Text("Odaya yaz") }
            // Reverting copies the value read back into selected, which also disables both buttons
            // again.
            OutlinedButton(
                onClick = { selected = current },
                enabled = !state.busy && selected != current,
            ) { Text("Düzenlemeyi geri al") }
        }
        // Both interpolations read the same params entry, so the two minute figures in the
        // sentence always match.
        Text(
            "Yazma yalnız bakım penceresinde geçerlidir (kart açılışının ilk " +
                "${state.params[PARAM_OTA_WIN_MIN] ?: 10} dakikası). Pencere kapalıysa kart reddeder: " +
                "kartı kapatıp açın, ${state.params[PARAM_OTA_WIN_MIN] ?: 10} dk içinde tekrar deneyin.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Developer note describing the wire command and the success reply that triggers the
        // reboot.
        DevDetails(
            "Komut: [5,3,<0|1>] (P23b, DENY_WINDOW). Başarı yanıtı CFG,HW,<PF1|C1>,REBOOT → " +
                "kart resetler, bağlantı kopar ve yeniden kurulur. Pencere: OTA_WIN_MIN (id 50).",
        )
    }
    // The dialog is composed outside SectionCard, so it shows over the whole screen. Confirming
    // sends the selected index and closes it; Vazgeç only closes it and keeps the pending choice.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Donanım kimliği değişsin mi?") },
            text = {
                Text(
                    "Kart ${if (selected == 0) "PF1 (fabrika pigtail)" else "C1/PB6 (TEZGAH-2)"} " +
                        "olarak yazılacak ve YENİDEN BAŞLAYACAK. Bağlantı birkaç saniye kopar; uygulama " +
                        "kendiliğinden yeniden bağlanır. Yazma yalnız bakım penceresinde geçerlidir.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    model.setHwVariant(selected)
                    confirm = false
                }) { Text("Yaz ve yeniden başlat") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("Vazgeç") }
            },
        )
    }
}

/**
 * Renders one radio option with a title and a detail line. Both a tap on the row and a tap on the
 * radio call onSelect, but only when enabled.
 */
@Composable
private fun VariantRow(
    title: String,
    detail: String,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    // pointerInput is keyed on enabled so the gesture block restarts when enabled flips. Without
    // the key, the block from the first composition would keep the old enabled value.
    Row(
        Modifier.fillMaxWidth().pointerInput(enabled) {
            if (enabled) detectTapGestures { onSelect() }
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The onClick guard repeats the enabled check even though a disabled RadioButton ignores
        // clicks.
        RadioButton(selected = selected, onClick = { if (enabled) onSelect() }, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Okunan kimliği hat numarasına çevirir: PF1/0 → 0, C1/1 → 1, bilinmiyor → -1. */
private fun variantSource(variant: String?): Int =
    when (variant?.trim()?.uppercase()) {
        "0", "PF1" -> 0
        "1", "C1" -> 1
        else -> -1
    }

// ───────────────────────────── Test modu ─────────────────────────────

@Composable
private fun TestModeCard(model: DeviceViewModel, state: UiState) {
    // Shows the card's reported test mode with a switch to change it. The switch reflects only the
    // model state and holds no local copy.
    SectionCard("Test modu",
        note = "elle çıkış sürme — açma bakım penceresine ve beklemedeki çevrime bağlıdır") {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // testMode is a nullable Boolean; comparing with == true treats null (not
                // reported) the same as off here.
                Text(
                    if (state.testMode == true) "TEST modu AÇIK" else "Test modu kapalı",
                    color = if (state.testMode == true) toneColor(Tone.DANGER) else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    when (state.testMode) {
                        true -> "Çıkışlar telefondan sürülüyor — saha güvenlik mantığı devre dışı."
                        false -> "Çıkışlar yalnız kartın çevrim mantığıyla sürülür."
                        null -> "kart bildirmedi"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // An unknown testMode shows as unchecked, so toggling it from null asks for
            // setTestMode(true).
            Switch(
                checked = state.testMode == true,
                onCheckedChange = { on -> model.setTestMode(on) },
                enabled = !state.busy,
            )
        }
        Text("Kart test modunu kendiliğinden kapatır: bakım penceresi kapanınca, telefon " +
            "bağlantısı kopunca ya da 2 dk boyunca hiç komut gelmezse. Kapanış olay kaydına " +
            "düşer; uygulama arka plana geçince de kapatılır.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Developer note listing the command bytes and the detail codes of the test-end event.
        DevDetails("Komut: [4,3,<0|1>] (P12). Açma DENY_WINDOW, kapatma [4,3,0] her zaman " +
            "ALLOW. Kapanış olayı: 41 TEST_END, ayrıntı 1 pencere / 2 bağlantı koptu / 3 BLE sessizliği.")
    }
}

// ───────────────────────────── Röle testi (VFD RUN) ─────────────────────────────

@Composable
private fun RelayTestCard(model: DeviceViewModel, state: UiState, sessionOpen: Boolean) {
    // Kanal numarası OUT_VFD parametresinden (id 25) okunur; yalnız 1..4 geçerlidir.
    val ch = state.params[SahaLogic.OUTPUT_PARAM_VFD]?.takeIf { it in 1..4 }
    // The live bitmask from status is preferred when present. Otherwise the outputs list is read
    // at index c-1: for example, channel 3 reads outputs[2], and an index outside the list gives
    // false. If there is no channel, on is false.
    val on = ch?.let { c ->
        val mask = state.status?.outputMask
        if (mask != null) UltraSignals.outputOn(mask, c) else state.outputs.getOrNull(c - 1) == true
    } ?: false

    SectionCard("Röle testi — VFD RUN",
        note = "yalnız test modunda; kanal numarası OUT_VFD parametresinden okunur") {
        // return@SectionCard exits only the card's content lambda, so the card header still
        // renders with just this warning.
        if (state.slave) {
            Text(
                "Bu kart SLAVE — çıkışlar BLE'den sürülemez (yalnız MASTER sürer). " +
                    "Röle testi için MASTER karta bağlanın.",
                color = toneColor(Tone.WARN), style = MaterialTheme.typography.bodyMedium,
            )
            return@SectionCard
        }
        // An empty parameter table means it has not been read yet; a non-empty table means id 25
        // holds no value in range.
        if (ch == null) {
            Text(
                if (state.params.isEmpty()) "Parametre tablosu okunuyor…"
                else "OUT_VFD atanmamış — kanal yok",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Even without a channel, this button gives a way into the output-assignment guide.
            OutlinedButton(onClick = { model.loadRelayChannelSetup() }, enabled = !state.busy) {
                Text("Çıkış ataması kılavuzu")
            }
            return@SectionCard
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("VFD RUN · çıkış $ch", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge)
                StatusDot(if (on) Tone.OK else Tone.NEUTRAL, if (on) "AÇIK" else "kapalı")
            }
        }
        // All three conditions must hold before either relay control accepts input.
        val relayEnabled = !state.busy && state.testMode == true && sessionOpen
        // The PIN warning appears only when the session is closed; the test-mode condition is
        // reported through the hold button's label.
        if (!sessionOpen) Text(
            "PIN oturumu kapalı — çıkış yazma reddedilir. Üst şeride dokunup PIN girin.",
            color = toneColor(Tone.WARN), style = MaterialTheme.typography.bodySmall,
        )
        // Basılı tut = çıkış açık, bırakınca kapalı.
        HoldButton(
            label = when {
                !sessionOpen -> "Önce PIN oturumu açın"
                state.testMode != true -> "Önce test modunu açın"
                on -> "AÇIK — bırakınca kapanır"
                else -> "Basılı tut → çıkış açık"
            },
            enabled = relayEnabled,
            onPress = { model.writeOutput(ch, true) },
            onRelease = { model.writeOutput(ch, false) },
        )
        // Pulse is a single model call with no release step, so the hold button's press/release
        // pairing does not apply to it.
        Button(
            onClick = { model.pulseOutput(ch, DeviceViewModel.PULSE_MS) },
            modifier = Modifier.fillMaxWidth(),
            enabled = relayEnabled,
        ) { Text("Darbe ver (2 sn)") }
        Text(
            "Basılı tut: parmak kalkınca çıkış kapanır. Darbe: 2 s açık kalır. " +
                "Test modu kapalıyken yazma kartta reddedilir.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        DevDetails(
            "Komut: [4,1,<kanal-1>,<0|1>] (P09, DENY_WINDOW; ekrandaki çıkış 4 = kanal 3). " +
                "OUT_VFD=${state.params[SahaLogic.OUTPUT_PARAM_VFD] ?: "—"}.",
        )
    }
}

/** Basılınca [onPress], bırakılınca [onRelease] çağıran, basılıyken rengi değişen buton. */
@Composable
private fun HoldButton(
    label: String,
    enabled: Boolean,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    // held exists only in this composable and drives the colour; the output state shown elsewhere
    // comes from the model.
    var held by remember { mutableStateOf(false) }
    // The disabled colours take priority over held, so a button disabled while pressed shows as
    // disabled.
    val bg = when {
        !enabled -> MaterialTheme.colorScheme.surfaceVariant
        held -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.primary
    }
    val fg = when {
        !enabled -> MaterialTheme.colorScheme.onSurfaceVariant
        held -> MaterialTheme.colorScheme.onError
        else -> MaterialTheme.colorScheme.onPrimary
    }
    // When disabled, no gesture handler is attached at all, so presses do nothing.
    Box(
        Modifier.fillMaxWidth().height(64.dp).background(bg, RoundedCornerShape(12.dp))
            .then(if (enabled) Modifier.pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        held = true
                        onPress()
                        try {
                            tryAwaitRelease()
                        } finally {
                            held = false
                            onRelease()
                        }
                    },
                )
            } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour follows the same disabled, held, idle priority as the background.
        Text(label, color = fg, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
    }
}
