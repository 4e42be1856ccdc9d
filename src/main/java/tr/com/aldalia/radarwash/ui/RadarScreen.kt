/*
 * Renders the radar status screen from one DeviceViewModel.UiState snapshot: a header with poll
 * and round timings, one card per radar node 1 through 4, and a gate-width panel. Each sensor card
 * picks a status from the slot's liveness and reading. It then shows either a reason text, or the
 * live distance, quality figures, time since last change and a 60 s trend chart scaled against the
 * D_MIN, D_MAX and W parameters. The gate panel lists each GateSlot with the card's width estimate
 * and a quality state. All functions are stateless composables, so every recomposition redraws
 * purely from the passed state and params map.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.protocol.ultrans.SahaLogic
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

@Composable
fun RadarScreen(state: DeviceViewModel.UiState) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Her radar için anlık ölçüm: mesafe, isabet, pencere ve son 60 saniye.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null pollMs is shown as a dash; msText and roundText are extension helpers defined
        // elsewhere in the package.
        val sub = "yenileme ${state.pollMs?.msText() ?: "—"} · tur ${state.roundMs.roundText()} · kapılar her turda"
        Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
        // Nodes are fixed to 1..4 instead of being taken from state.radar, so a node with no slot
        // still gets a card with slot null. That card shows the dead-radar state. A node missing
        // from trends gets an empty list, which TrendChart handles with its own message.
        for (node in 1..4) {
            SensorCard(
                node, state.radar.find { it.node == node },
                state.trends[node].orEmpty(), state.params,
            )
        }
        GateWidthCard(state.gates, state.params)
    }
}

@Composable
private fun SensorCard(
    node: Int,
    slot: DeviceViewModel.RadarSlot?,
    trend: List<DeviceViewModel.TrendPoint>,
    params: Map<Int, Int>,
) {
    val card = SahaLogic.cardOf(node)
    val reading = slot?.reading
    // Only an existing slot whose alive flag is true counts as alive; a missing slot is treated as
    // dead.
    val alive = slot?.alive == true
    val liveCm = SahaLogic.liveDistanceCm(alive, reading)
    SectionCard(
        title = "${card?.name ?: "düğüm $node"} · düğüm $node",
        note = card?.gateLabel,
    ) {
        // Hedef durumu
        val (tone, text) = when {
            // Order matters: liveness is checked first, so a dead radar hides even a present
            // reading. Then come a missing frame, a frame with no record (have false), and finally
            // target presence.
            !alive -> Tone.DANGER to "RADAR YOK"
            reading == null -> Tone.WARN to "veri yok"
            !reading.have -> Tone.WARN to "kayıt yok"
            reading.present -> Tone.OK to "VAR"
            else -> Tone.NEUTRAL to "YOK"
        }
        StatusDot(tone, text)
        // These branches follow the same order as the status selection above, so the status dot
        // and the body text always describe the same case.
        if (!alive) {
            Text(
                "radar yok / sağlıksız — son değer gösterilmiyor (sağlık maskesi biti 0)",
                color = toneColor(Tone.DANGER),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        } else if (reading == null) {
            Text(slot?.note ?: "radar çerçevesi okunamadı",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        } else if (!reading.have) {
            Text("kart bu düğüm için radar kaydı bildirmedi",
                color = toneColor(Tone.WARN), style = MaterialTheme.typography.bodyMedium)
        } else {
            // A null liveCm is read as no target, so the unit is dropped and the tone falls back
            // to NEUTRAL instead of showing a meaningless distance.
            Metric("Anlık mesafe", liveCm?.toString() ?: "—",
                if (liveCm != null) "cm" else "",
                if (liveCm != null) Tone.INFO else Tone.NEUTRAL,
                if (liveCm != null) "hedef var" else "hedef yok (boş alan) — mesafe anlamsız")
            HorizontalDivider()
            QualityBlock(reading)
            // son değişim (ne kadar süredir sabit)
            Text(
                ageText(slot?.changedAgoS),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Any parameter missing from the map arrives as null, and TrendChart then just skips
            // that reference line.
            TrendChart(trend, params[SahaLogic.PARAM_DMIN_CM], params[SahaLogic.PARAM_DMAX_CM], params[SahaLogic.PARAM_W_CM])
        }

        // Rebuilds the reply line from the parsed reading, with 0 for every missing field, so a
        // null reading prints all zeros. The health-mask bit is node − 1, e.g. node 3 maps to bit
        // 2.
        DevDetails(
            "Komut [4,5,$node] · yanıt: RADAR,$node," +
                "${if (reading?.have == true) 1 else 0},${if (reading?.present == true) 1 else 0}," +
                "${reading?.distanceCm ?: 0},${reading?.hits ?: 0},${reading?.frames ?: 0}," +
                "${reading?.hitPercent ?: 0},${reading?.minCm ?: 0},${reading?.maxCm ?: 0}," +
                "${reading?.samples ?: 0},${reading?.estMode ?: 0},${reading?.percentile ?: 0}",
            "Sağlık maskesi: bit ${node - 1} = ${if (alive) "1 (canlı)" else "0 (ölü — değer gizlenir)"}",
        )
    }
}

/** Isabet + pencere + kestirim yöntemi */
@Composable
private fun QualityBlock(r: UltraReply.RadarReading) {
    // All three counters at zero is taken to mean the card sent no quality fields, so the hit and
    // window row is skipped entirely.
    if (r.frames == 0 && r.samples == 0 && r.hits == 0) {
        Text("kart kalite alanı göndermedi (isabet/örnek 0)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        return
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tone thresholds: 70 and above is OK, 40–69 is WARN, below 40 is DANGER, e.g. 55 gives
        // WARN. With frames at 0 the note switches to the continuous-mode wording instead of a
        // hits/frames ratio.
        Metric("İsabet", r.hitPercent.toString(), "%",
            when { r.hitPercent >= 70 -> Tone.OK; r.hitPercent >= 40 -> Tone.WARN; else -> Tone.DANGER },
            if (r.frames > 0) "${r.hits}/${r.frames} çerçeve"
            else "${r.hits} isabetli çerçeve · sürekli mod",
            Modifier.weight(1f))
        // A maxCm of 0 or less is treated as no window, so neither range nor unit is shown.
        Metric("Pencere", if (r.maxCm > 0) "${r.minCm}–${r.maxCm}" else "—",
            if (r.maxCm > 0) "cm" else "",
            Tone.NEUTRAL, "${r.samples} örnek", Modifier.weight(1f))
    }
    Text("Kestirim: ${estimatorText(r.estMode, r.percentile)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
}

/** Son değişimden bu yana geçen süreyi (saniye) okunur metne çevirir. */
private fun ageText(agoS: Long?): String = when {
    agoS == null -> "değişim zamanı henüz ölçülmedi"
    // Zero or negative ages both count as just changed. Ages of 60 s and more split into minutes
    // and seconds, e.g. 125 gives 2 dk 5 s.
    agoS <= 0L -> "değer şimdi değişti"
    agoS < 60L -> "$agoS s önce güncellendi"
    else -> "değer ${agoS / 60} dk ${agoS % 60} s değişmedi"
}

/**
 * The percentile value is used only for mode 2; unknown modes show their raw number.
 */
private fun estimatorText(mode: Int, percentile: Int) = when (mode) {
    0 -> "ortalama"
    1 -> "medyan"
    2 -> "yüzdelik %$percentile"
    else -> "mod $mode"
}

/**
 * Son 60 s'lik iz grafiği; mesafe eğrisiyle birlikte D_MIN/D_MAX ve karşı radar
 * eşik çizgilerini aynı ölçekte çizer.
 */
@Composable
private fun TrendChart(
    trend: List<DeviceViewModel.TrendPoint>,
    dMinCm: Int?,
    dMaxCm: Int?,
    widthThresholdCm: Int?,
) {
    val colLine = MaterialTheme.colorScheme.primary
    val colRef = MaterialTheme.colorScheme.secondary
    val colGrid = MaterialTheme.colorScheme.outline
    val colDim = MaterialTheme.colorScheme.onSurfaceVariant

    if (trend.isEmpty()) {
        Text(
            "grafik için henüz örnek yok",
            color = colDim, style = MaterialTheme.typography.labelSmall,
        )
        return
    }
    // Null points are dropped here for scaling and the label. The chart is still drawn when
    // nothing is left, showing only the baseline and threshold lines, because this branch does not
    // return.
    val values = trend.mapNotNull { it.cm }
    if (values.isEmpty()) {
        Text(
            "son 60 s'te hedef görülmedi — çizgi boş",
            color = colDim, style = MaterialTheme.typography.labelSmall,
        )
    }

    Canvas(
        Modifier
            .fillMaxWidth()
            .height(96.dp),
    ) {
        // The time axis ends at the last sample's timestamp, not the wall clock. Points older than
        // one trend window before it get negative x and fall off the left edge.
        val t1 = trend.last().tMs
        val t0 = t1 - DeviceViewModel.TREND_WINDOW_MS
        val peak = values.maxOrNull() ?: 0
        // The vertical scale is the largest of peak, D_MAX, W and a floor of 100, plus 10%
        // headroom. For example, peak 240, D_MAX 300 and W 180 give top 330. yAt then maps 0 cm to
        // the bottom edge and top to the upper edge.
        val top = maxOf(peak, dMaxCm ?: 0, widthThresholdCm ?: 0, 100) * 1.1f

        fun xAt(t: Long) = ((t - t0).toFloat() / DeviceViewModel.TREND_WINDOW_MS) * size.width
        fun yAt(cm: Int) = size.height * (1f - cm / top)

        // Zemin çizgisi + eşik çizgileri
        drawLine(colGrid, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
        val dash = PathEffect.dashPathEffect(floatArrayOf(7f, 7f))
        fun ref(cm: Int?) {
            // A null threshold draws nothing, matching the dash shown in its legend entry.
            cm ?: return
            val y = yAt(cm)
            drawLine(colRef, Offset(0f, y), Offset(size.width, y), 1.dp.toPx(), pathEffect = dash)
        }
        ref(dMaxCm)
        ref(widthThresholdCm)
        ref(dMinCm)

        // Eğri — boşluk (null) görülen yerde kırılır, yanlış bağlanmaz
        val path = Path()
        // Resetting started on a null point makes the next value begin a new subpath with moveTo,
        // so gaps stay open. last keeps the most recent non-null point, which gets the end dot.
        var started = false
        var last: Offset? = null
        for (p in trend) {
            val cm = p.cm
            if (cm == null) { started = false; continue }
            val pt = Offset(xAt(p.tMs), yAt(cm))
            if (!started) { path.moveTo(pt.x, pt.y); started = true } else path.lineTo(pt.x, pt.y)
            last = pt
        }
        drawPath(path, colLine, style = Stroke(width = 2.dp.toPx()))
        last?.let { drawCircle(colLine, 3.dp.toPx(), it) }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        Text("−60 s", color = colDim, style = MaterialTheme.typography.labelSmall)
        // The now label shows the last non-null value, which can be older than the final sample if
        // the trend ends in gaps.
        val last = values.lastOrNull()?.let { " · $it cm" } ?: ""
        Text("şimdi$last", color = colDim, style = MaterialTheme.typography.labelSmall)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        // The legend repeats the threshold values because the dashed lines share one colour and
        // carry no labels.
        RefLegend("D_MIN", dMinCm); RefLegend("D_MAX", dMaxCm)
        RefLegend("karşı radar (W)", widthThresholdCm)
    }
}

@Composable
private fun RefLegend(label: String, cm: Int?) {
    Text("$label ${cm ?: "—"}", color = toneColor(Tone.NEUTRAL),
        style = MaterialTheme.typography.labelSmall)
}

// ════════════════════════════════════════════════════════════════════════════
// Kapı genişliği paneli — kart kestirimini gösterir
// ════════════════════════════════════════════════════════════════════════════
@Composable
private fun GateWidthCard(
    gates: List<DeviceViewModel.GateSlot>,
    params: Map<Int, Int>,
) {
    SectionCard(
        title = "Kapı genişliği",
        note = "kart kestirimi — kapı başına, her turda okunur",
    ) {
        for (g in gates) {
            // Every gate is checked against the same WMIN parameter, which may be null.
            GateRow(g, params[SahaLogic.PARAM_WMIN_CM])
        }
        Text(
            "Genişlik, iki radarın düzeltilmiş mesafesinden kartta hesaplanır " +
                "(açıklık − sol − sağ) ve burada kartın son yanıtından gösterilir. Bir ölçüm " +
                "değil KESTİRİMDİR: ±20–25 cm sınıfında okunmalı, karar için tek başına " +
                "kullanılmamalıdır.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
        DevDetails(
            "Kod: [4,8,<0|1>] → GATE,A|B,<var>,<cm>,<cerceve_cm>,<iki_radar>,<bozuk>,<radar_sayisi>. " +
                "Kapı A = düğüm 1+2, kapı B = düğüm 3+4; kapılar yalnız MASTER'da birleşir.",
            "Son okuma: ${gates.joinToString(" · ") { "${it.name}=${it.reading?.widthCm ?: "—"}" }}",
        )
        // Only the first gate's reading decides whether this no-value hint is shown.
        if (gates.firstOrNull()?.reading == null)
            Text("Kart henüz geçerli kapı değeri vermedi (SLAVE kart ya da okuma hatası).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun GateRow(slot: DeviceViewModel.GateSlot, minWidthCm: Int?) {
    val r = slot.reading
    if (r == null) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text("Kapı ${slot.name}", style = MaterialTheme.typography.bodyMedium)
            StatusDot(Tone.WARN, slot.note ?: "okunamadı")
        }
        return
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Kapı ${slot.name}", style = MaterialTheme.typography.bodyMedium)
            // Gate 0 is labelled as nodes 1 and 2, and any other gate value as nodes 3 and 4.
            Text("${if (slot.gate == 0) "düğüm 1 + düğüm 2" else "düğüm 3 + düğüm 4"} · " +
                "çerçeve ${r.widthFrameCm} cm",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
        // Without a target the estimated width is hidden and replaced by the empty-gate text, even
        // when widthCm holds a number.
        Text(
            if (r.present) "≈ ${r.widthCm} cm" else "— (kapı boş)",
            color = if (r.present) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // The advisory note combines SahaLogic's live width with WMIN and is shown only when widthNote
    // returns non-null.
    SahaLogic.widthNote(SahaLogic.liveWidthCm(r), minWidthCm)?.let { note ->
        Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
    // Degraded takes precedence over absence, and a present target seen by fewer than two radars
    // is shown as WARN instead of OK.
    StatusDot(
        if (r.degraded) Tone.WARN
        else if (!r.present) Tone.NEUTRAL
        else if (r.radars >= 2) Tone.OK else Tone.WARN,
        when {
            r.degraded -> "kalite düşük (bozuk ölçüm modu)"
            !r.present -> "hedef yok"
            else -> "${r.radars} radar${if (r.both) " · iki taraf görüyor" else " · tek taraf"}"
        },
    )
    // The divider closes each readable gate's block so consecutive gates stay visually separated;
    // the unreadable branch returns before reaching it.
    HorizontalDivider()
}
