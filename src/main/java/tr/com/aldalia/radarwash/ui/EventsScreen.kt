/*
 * Renders a scrollable screen with two stacked sections: card event entries from the view model's
 * UI state, then the app's own log lines. Both lists are read only from the state passed in, so
 * new content appears when a new UiState is supplied. The refresh button is the only action; it
 * calls the model to read events and is disabled while the state reports busy. Each event row
 * turns its severity text into a tone for the name color and shows its time as hours, minutes and
 * seconds.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

/**
 * Kart olay kayıtları (ULTRANS) + uygulama günlüğü.
 */
@Composable
fun EventsScreen(model: DeviceViewModel, state: DeviceViewModel.UiState) {
    // The scroll modifier sits on the outer column, so the events and the log lengthen one shared
    // page rather than scrolling separately; forEach composes every entry at once, with no lazy
    // list.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text("Kart olay kaydı", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // The total and the shown count come from different fields: eventTotal from the
                // state, and the size of the events list actually held.
                Text(
                    "toplam ${state.eventTotal} kayıt · en yeni ${state.events.size}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Passes a count of 8 to readEvents and stays disabled while state.busy is true, so
            // this button cannot start another read until that flag clears.
            OutlinedButton(onClick = { model.readEvents(8) }, enabled = !state.busy) {
                Icon(Icons.Filled.Refresh, null, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp)); Text("Yenile")
            }
        }

        // This one notice covers both a failed read and a card with no events, because an empty
        // list looks the same in either case.
        if (state.events.isEmpty()) {
            Text(
                "Kayıt okunamadı ya da kartta olay yok.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
        state.events.forEach { EventRow(it) }

        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        Text("Uygulama günlüğü", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(
            "PIN değerleri maskelenir; yalnız uygulama tarafı olaylar.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        if (state.log.isEmpty()) Text("kayıt yok", style = MaterialTheme.typography.bodySmall)
        state.log.forEach { line ->
            Text(
                line, fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun EventRow(e: UltraReply.EventEntry) {
    // Severity is uppercased before matching, so "warn" and "WARN" both give WARN; any unlisted
    // value, including an empty string, falls back to NEUTRAL.
    val tone = when (e.severity.uppercase()) {
        "ALARM", "ERROR", "ERR" -> Tone.DANGER
        "WARN" -> Tone.WARN
        "INFO" -> Tone.INFO
        else -> Tone.NEUTRAL
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            uptimeText(e.timeMs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) gives this column all width left after the time text, so long names wrap here
        // instead of pushing the time aside.
        Column(Modifier.weight(1f)) {
            Text(e.name, color = toneColor(tone), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            // With details ["a","b"] and severity "INFO" the line reads "INFO · a,b"; with no
            // details only the severity is shown.
            val detail = e.detail.joinToString(",")
            Text(
                e.severity + if (detail.isNotEmpty()) " · $detail" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Integer division drops leftover milliseconds, and hours are not wrapped at 24. For example,
 * 3,725,000 ms gives s = 3725, which formats as 01:02:05.
 */
private fun uptimeText(ms: Long): String {
    val s = ms / 1000
    return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
}
