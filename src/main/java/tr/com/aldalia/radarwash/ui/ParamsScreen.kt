/*
 * Shows every catalog parameter with the value read from the board and lets the user edit one in a
 * dialog. ParamsScreen takes the values, the reported row count and the busy flag from UiState,
 * and keeps only the parameter being edited as local state. While that selection is non-null,
 * ParamEditDialog holds the typed text and asks ParamEdit.form for the hint, range warning and
 * parsed value on every recomposition. A confirmed value goes back through onWrite, which closes
 * the dialog and calls model.writeParam. Refresh calls model.readParams.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.protocol.ultrans.ParamCatalog

/**
 * Values are looked up in state.params by parameter id, so a row missing from the dump shows a
 * dash and its dialog opens with a null current value.
 */
@Composable
fun ParamsScreen(model: DeviceViewModel, state: DeviceViewModel.UiState) {
    // Hangi parametre düzenleniyor (tıklanınca düzenleme diyaloğu).
    var editing by remember { mutableStateOf<ParamCatalog.ParamDef?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // If the board reported no row count (paramCount 0 or less), the denominator falls
            // back to the catalog size. For example, 12 values read of a reported 30 shows 12/30,
            // and 12 read with paramCount 0 shows 12 over ParamCatalog.COUNT.
            Text(
                "Okunan: ${state.params.size}/${state.paramCount.takeIf { it > 0 } ?: ParamCatalog.COUNT}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Refresh is disabled while the model reports busy, so a new read cannot be started on
            // top of a running operation.
            OutlinedButton(onClick = { model.readParams() }, enabled = !state.busy) { Text("Yenile") }
        }

        // The warning needs a positive reported count to compare against. For example, 30 reported
        // and 28 read shows it, while paramCount 0 never does.
        if (state.paramCount > 0 && state.params.size < state.paramCount) {
            Text(
                "Kart ${state.paramCount} satır bildirdi, ${state.params.size} okundu — döküm eksik. " +
                    "Yenile ile tekrar okuyun; eksik satırlar yazılamaz.",
                style = MaterialTheme.typography.bodySmall,
                color = toneColor(Tone.WARN),
            )
        }

        Text(
            "Aralıklar kart yazılımındaki tablo ile aynı tutuldu. Kart reddederse değer yazılmaz — gerekçe bildirimde görünür.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        DevDetails("Sınırlar uygulama içi aynadan gelir; yetkili kaynak kartın kendi parametre tablosudur.")

        // Rows come from the catalog, not from state.params. Catalog entries without a read value
        // still appear, and values for ids outside ALL are not listed.
        ParamCatalog.ALL.forEach { def ->
            val v = state.params[def.id]
            Row(
                Modifier.fillMaxWidth().clickable { editing = def }.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("${def.id}. ${def.name}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    // An empty note adds nothing to the line; any other note is appended after a
                    // separator dot.
                    val note = if (def.note.isEmpty()) "" else " · ${def.note}"
                    Text(
                        "${def.rangeText()} · varsayılan ${def.default}$note",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    v?.toString() ?: "—",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = if (v == null) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface,
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }

    // The dialog is composed only while editing is non-null. Its current value is read from state
    // on each recomposition.
    editing?.let { def ->
        ParamEditDialog(
            def = def,
            current = state.params[def.id],
            onDismiss = { editing = null },
            onWrite = { v -> editing = null; model.writeParam(def.id, v) },
        )
    }
}

@Composable
private fun ParamEditDialog(
    def: ParamCatalog.ParamDef,
    current: Int?,
    onDismiss: () -> Unit,
    onWrite: (Int) -> Unit,
) {
    // The text is remembered without keys, so it is seeded from current once each time the dialog
    // opens. Later changes to current do not overwrite what the user typed.
    var text by remember { mutableStateOf(ParamEdit.initialText(current)) }
    // The form is recomputed from def, current and text on every recomposition, so its hint, range
    // flag and write permission follow each keystroke.
    val form = ParamEdit.form(def, current, text)
    val parsed = form.valueToWrite

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${def.id}. ${def.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Aralık: ${def.rangeText()} · varsayılan ${def.default}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (def.note.isNotEmpty()) Text(def.note, style = MaterialTheme.typography.bodySmall)
                // The Number keyboard type only selects the soft keyboard and does not filter
                // typed characters, so interpreting the text is left to ParamEdit.form.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = {
                        Text("Yeni değer" + (def.unit?.let { " ($it)" } ?: ""))
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                form.hint?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                // This is only a warning; whether the write button is enabled depends solely on
                // form.canWrite.
                if (form.outOfRange) {
                    Text(
                        "Bu aralığın dışında — kart büyük olasılıkla reddeder.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    parsed?.let { onWrite(it) }
                },
                enabled = form.canWrite,
            ) { Text("Karta yaz") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Vazgeç") } },
    )
}
