/*
 * Renders a scrollable test screen for the board's inputs and outputs. It draws everything from
 * the UiState passed in and sends changes back through the view model. The test-mode switch calls
 * setTestMode, and each assigned output's switch calls writeOutput. Output switches are enabled
 * only while testMode is true and the model is not busy, so test mode has to be turned on first.
 * Rows are built from SahaLogic.outputViews and inputViews over the params, with live values taken
 * from state.status when present and otherwise from state.outputs or state.inputs.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.protocol.ultrans.SahaLogic
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals

/**
 * Holds no state of its own apart from the scroll position. Each switch's checked value comes from
 * state, so a tap changes nothing on screen until the view model publishes a new state.
 */
@Composable
fun IoTestScreen(model: DeviceViewModel, state: DeviceViewModel.UiState) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Test modu: durum metni ve açma/kapama anahtarı.
        SectionCard(
            "Test modu",
            note = "açmak için çevrim beklemede olmalı; reddin gerekçesini kart bildirir",
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.weight(1f)) {
                    // testMode is compared with == true, so a null (not yet known) value is shown
                    // here as off.
                    Text(
                        if (state.testMode == true) "TEST modu AÇIK" else "Test modu kapalı",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        if (state.testMode == true) "Elle çıkış sürme etkin — sahada dikkat."
                        else "Çıkışlar yalnız kartın çevrim mantığıyla sürülür.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while state.busy is set, so no new toggle is issued from this screen
                // while an earlier command is still in progress.
                Switch(
                    checked = state.testMode == true,
                    onCheckedChange = { model.setTestMode(it) },
                    enabled = !state.busy,
                )
            }
            // This uses == false rather than != true, so the hint appears only when test mode is
            // known to be off and is hidden while it is null.
            if (state.testMode == false) {
                StatusDot(Tone.NEUTRAL, "Açmak için: bakım penceresi açık + çevrim beklemede")
            }
            // Geliştirici kutusu: cihazın açma/kapama komutu.
            DevDetails(
                "Test modu açma: pencere içinde [4,3,1]; ret gerekçesi SEC,DENY,10 (pencere) ya da FSM kodu. Kapatma [4,3,0] her zaman serbesttir.",
            )
        }

        // Yalnız atanmış çıkışlar listelenir; işlev adı OUT_* parametrelerinden gelir.
        val outputs = SahaLogic.outputViews(state.params)
        SectionCard(
            "Çıkışlar",
            note = when {
                // The slave check comes first, so a SLAVE card shows the warning even when it has
                // assigned outputs; the content below follows the same order.
                state.slave -> "bu kart SLAVE — çıkışlar BLE'den sürülemez"
                outputs.isEmpty() -> "kartta çıkış atanmamış (OUT_* parametreleri 0)"
                else -> "yalnız atanmış çıkışlar — işlev adı OUT_* parametrelerinden"
            },
        ) {
            when {
                state.slave -> Text(
                    "Bu kart SLAVE — çıkış yazma yalnız MASTER kartta geçerlidir.",
                    color = toneColor(Tone.WARN),
                    style = MaterialTheme.typography.bodyMedium,
                )

                outputs.isEmpty() -> Text(
                    "Sade saha düzeninde tek çıkış VFD RUN'dır. Bu kartta atanmış çıkış yok.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                else -> {
                    // Kart durumu varsa çıkış maskesi, yoksa yerel çıkış listesi kullanılır.
                    val mask = state.status?.outputMask
                    // The index is used only to decide where dividers go.
                    outputs.forEachIndexed { i, view ->
                        val on = if (mask != null) {
                            UltraSignals.outputOn(mask, view.channel)
                        } else {
                            state.outputs.getOrElse(view.channel - 1) { false }
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(Modifier.weight(1f)) {
                                // A view with no function name is labelled by its channel number
                                // alone.
                                Text(
                                    view.function?.let { "$it · çıkış ${view.channel}" }
                                        ?: "Çıkış ${view.channel}",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Text(
                                    if (on) "AÇIK" else "kapalı",
                                    color = if (on) MaterialTheme.colorScheme.tertiary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Requires testMode to be exactly true, so a null test mode keeps
                            // every output switch disabled, just as busy does.
                            Switch(
                                checked = on,
                                onCheckedChange = { model.writeOutput(view.channel, it) },
                                enabled = !state.busy && state.testMode == true,
                            )
                        }
                        // Places dividers only between rows, never after the last one.
                        if (i != outputs.lastIndex) HorizontalDivider()
                    }
                    Text(
                        "Anahtarlar yalnız test modunda açılır. Test modu açıkken bile kart pencere kapanması veya çevrim nedeniyle reddedebilir — gerekçe bildirimde görünür.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Kanal numarası + parametre değerleri teknik detay.
                    DevDetails(
                        "Kanal numarası 0 tabanlıdır: ekrandaki çıkış 1 = kanal 0. " +
                            "OUT_VFD=${state.params[SahaLogic.OUTPUT_PARAM_VFD] ?: "—"} · OUT_VALVE=${state.params[SahaLogic.OUTPUT_PARAM_VALVE] ?: "—"} · " +
                            "OUT_LAMP=${state.params[SahaLogic.OUTPUT_PARAM_LAMP] ?: "—"} · OUT_WARN=${state.params[SahaLogic.OUTPUT_PARAM_WARN] ?: "—"}",
                    )
                }
            }
        }

        // Girişlerin özeti: kullanılmayan girişler ayrıca işaretlenir,
        // diğerleri aktif/normal durumuyla gösterilir.
        SectionCard("Girişler (özet)") {
            val inputs = state.inputs
            // inputEnable is null when there is no status, and it is passed on as null.
            val views = SahaLogic.inputViews(state.params, state.status?.inputEnable)
            // When inputs could not be read, only the single "okunamadı" text is shown, even
            // though views were already computed.
            if (inputs == null) {
                Text("okunamadı", style = MaterialTheme.typography.bodyMedium)
            } else {
                // UNUSED is checked before the index, so an unused input shows "kullanılmıyor"
                // whatever its signal. Otherwise index 1 maps to estopActive, 2 to lowWater and 3
                // to vfdFault, and any other index falls through to spare.
                views.forEach { v ->
                    when {
                        v.use == SahaLogic.InputUse.UNUSED ->
                            SignalUnused(v.name)

                        v.index == 1 ->
                            SignalSummary(v.name, inputs.estopActive)

                        v.index == 2 ->
                            SignalSummary(v.name, inputs.lowWater)

                        v.index == 3 ->
                            SignalSummary(v.name, inputs.vfdFault)

                        else ->
                            SignalSummary(v.name, inputs.spare)
                    }
                }
            }
        }
    }
}

/**
 * Uses the same row layout as SignalSummary, but with both texts dimmed and no status dot.
 */
@Composable
private fun SignalUnused(label: String) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text("kullanılmıyor", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * An active signal is always drawn in DANGER tone as "AKTİF" and an inactive one in OK tone as
 * "normal". This holds for every input, the spare one included.
 */
@Composable
private fun SignalSummary(label: String, active: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        StatusDot(
            if (active) Tone.DANGER else Tone.OK,
            if (active) "AKTİF" else "normal",
        )
    }
}
