package tr.com.aldalia.radarwash.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.DeviceViewModel

/** Alt çubuktaki bir sekme: etiket ve simge. */
data class Tab(val label: String, val icon: ImageVector)

@Composable
fun NavIcon(t: Tab) = Icon(t.icon, contentDescription = t.label)

@Composable
fun NavLabel(t: Tab) = Text(t.label)

/** Tonun renk karşılığı: OK yeşil, WARN turuncu, DANGER hata rengi, INFO birincil renk. */
@Composable
fun toneColor(tone: Tone): Color = when (tone) {
    Tone.OK -> MaterialTheme.colorScheme.tertiary
    Tone.WARN -> MaterialTheme.colorScheme.secondary
    Tone.DANGER -> MaterialTheme.colorScheme.error
    Tone.INFO -> MaterialTheme.colorScheme.primary
    Tone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** Başlık, isteğe bağlı bir alt satır ([note]) ve içerikten oluşan kart. */
@Composable
fun SectionCard(
    title: String,
    note: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            if (note != null) {
                Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            content()
        }
    }
}

/** Solda etiket, sağda (tonun renginde) değer. */
@Composable
fun KeyValue(label: String, value: String, tone: Tone = Tone.NEUTRAL) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(0.6f),
            color = if (tone == Tone.NEUTRAL) MaterialTheme.colorScheme.onSurface else toneColor(tone),
            fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Geliştirici ayrıntısı: dokununca açılan, tek aralıklı yazıyla satırlar. */
@Composable
fun DevDetails(vararg lines: String) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Text(
            if (open) "▾ Teknik ayrıntı" else "▸ Teknik ayrıntı",
            Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        if (open) lines.forEach {
            Text(it, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Tonun renginde nokta ve metin. */
@Composable
fun StatusDot(tone: Tone, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(10.dp).background(toneColor(tone), CircleShape))
        Text(text, color = toneColor(tone), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Tonun renginde çerçevesiz rozet. */
@Composable
fun StatusBadge(text: String, tone: Tone) {
    Surface(color = toneColor(tone).copy(alpha = 0.18f), shape = RoundedCornerShape(50)) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = toneColor(tone),
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
    }
}

/** Büyük sayı: etiket, değer + birim (tonun renginde) ve açıklama satırı. */
@Composable
fun Metric(
    label: String,
    value: String,
    unit: String,
    tone: Tone,
    caption: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(value, color = if (tone == Tone.NEUTRAL) MaterialTheme.colorScheme.onSurface else toneColor(tone),
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
            if (unit.isNotEmpty()) Text(unit, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        Text(caption, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** Milisaniye metni, ör. 1000 → "1000 ms". */
fun Long.msText(): String = "$this ms"

/** Yoklama turunun süresi; henüz ölçülmediyse "—". */
fun Long?.roundText(): String = this?.msText() ?: "—"

/** "Üreticiden çek": seçili kanalın (stabil / test) son paketini indirir. */
fun fetchLatestPackage(model: DeviceViewModel, testChannel: Boolean) = model.fetchLatest(testChannel)

/** Saha kaydını paylaşım seçicisiyle gönderir ([uri] FileProvider içerik adresi). */
fun shareRecording(ctx: Context, uri: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(send, "Saha kaydını paylaş"))
}
