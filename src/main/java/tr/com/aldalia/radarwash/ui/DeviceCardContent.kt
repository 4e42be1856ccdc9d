/*
 * Compose layout for one row of a scanned-device list inside a column scope. It shows a Bluetooth
 * icon, then a name line with an optional card badge over the MAC, then signal strength at the
 * right end. All text and colors come from the current Material theme, so the row follows light or
 * dark schemes without extra code.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.ble.ScannedDevice

/**
 * The ColumnScope receiver lets callers place this directly inside a card's column; the content
 * itself is one padded, vertically centered row.
 */
@Composable
internal fun ColumnScope.DeviceCardContent(
    device: ScannedDevice,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it and read the text instead.
        Icon(
            imageVector = Icons.Filled.Bluetooth,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f makes this column take all leftover width, which pushes the RSSI text to the
        // row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = device.name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The badge appears only for likely cards; a null roleHint gives "KART?", while a
                // roleHint of "X" gives "KART? · X".
                if (device.likelyCard) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = device.roleHint?.let { "KART? · $it" } ?: "KART?",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Text(
                text = device.mac,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // An rssi of -60, for example, renders as "-60 dBm".
        Text(
            text = "${device.rssi} dBm",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
