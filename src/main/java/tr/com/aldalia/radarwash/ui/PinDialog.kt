/*
 * Shows a PIN dialog whose title, body and buttons all come from a local mode state. That state
 * starts from sessionOpen and is kept in step with it by an effect keyed on that flag. Login,
 * logout and PIN change are passed to DeviceViewModel. The dialog only reads UiState fields
 * (locked, lockRemainingS, wrongPinCount, pinAssigned, busy) to choose what to show and which
 * buttons to enable. Each PIN field keeps only digits and caps them at UltraClient.PIN_MAX_DIGITS,
 * and the confirm buttons need at least PIN_MIN_DIGITS.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.protocol.ultrans.UltraClient

/**
 * PIN modali. Modlar:
 * - **LOGIN** — oturum yoksa giriş formu (PIN + hata/kilit kartı durumu).
 * - **MENU** — oturum açıkken: PIN değiştir / oturumu kapat.
 * - **CHANGE** — eski ve yeni PIN ile PIN değiştirme.
 */
@Composable
fun PinDialog(
    model: DeviceViewModel,
    state: DeviceViewModel.UiState,
    sessionOpen: Boolean,
    onDismiss: () -> Unit,
) {
    // Oturum açıksa LOGIN yerine MENU ile başla; oturum sonradan açılırsa MENU'ye geç.
    var mode by remember { mutableStateOf(if (sessionOpen) PinMode.MENU else PinMode.LOGIN) }
    // When the session opens, the dialog switches to MENU; when it closes, MENU goes back to the
    // login form.
    LaunchedEffect(sessionOpen) {
        // If the session closes while the mode is CHANGE, nothing changes here, so the change form
        // stays on screen.
        if (sessionOpen) mode = PinMode.MENU else if (mode == PinMode.MENU) mode = PinMode.LOGIN
    }
    // These entries are held outside the mode branches, so switching modes keeps their text until
    // a submit clears it; they start empty whenever the dialog enters composition.
    var pin by remember { mutableStateOf("") }
    var oldPin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (mode) {
                    PinMode.LOGIN -> "PIN girişi"
                    PinMode.MENU -> "PIN oturumu"
                    PinMode.CHANGE -> "PIN değiştir"
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (mode) {
                    PinMode.LOGIN -> {
                        if (state.locked) {
                            // For example, lockRemainingS = 42 shows "Kilitli — 42 sn sonra tekrar
                            // deneyin", and null shows the unknown-time text.
                            val left = state.lockRemainingS?.let { "$it sn sonra tekrar deneyin" } ?: "kalan süre bilinmiyor"
                            Text(
                                "Kilitli — $left",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            Text(
                                "Çıkış sürme, parametre ve yazılım işlemleri için oturum gerekir. " +
                                    "PIN en az 6 hane.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // While locked, both this field and the Giriş button are disabled, so no
                        // login can be sent until state.locked turns false.
                        PinField("PIN", pin, enabled = !state.locked) { pin = it }
                        // The counter comes from the card state and is hidden at zero.
                        if (state.wrongPinCount > 0) {
                            Text(
                                "Hatalı deneme: ${state.wrongPinCount} (kart sayacı)",
                                color = MaterialTheme.colorScheme.secondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    PinMode.MENU -> {
                        Text(
                            "Oturum açık. En fazla 30 dk sürer; bağlantı koparsa oturum kapanır.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "PIN atanmış: " + when (state.pinAssigned) {
                                true -> "evet"
                                false -> "hayır (üretim istasyonu atar)"
                                null -> "bilinmiyor"
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button(
                            onClick = { mode = PinMode.CHANGE },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("PIN değiştir") }
                        // The dialog closes right after logout is requested and does not wait for
                        // sessionOpen to become false.
                        TextButton(
                            onClick = {
                                model.logout()
                                onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Oturumu kapat") }
                    }
                    PinMode.CHANGE -> {
                        Text(
                            "Yeni PIN 6–8 hane olmalı. Değişiklik kartın NV belleğine yazılır.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        PinField("Eski PIN", oldPin, enabled = true) { oldPin = it }
                        PinField("Yeni PIN", newPin, enabled = true) { newPin = it }
                    }
                }
            }
        },
        confirmButton = {
            when (mode) {
                // The button stays disabled while a request is busy or while the entry is shorter
                // than PIN_MIN_DIGITS. For example, an entry of PIN_MIN_DIGITS - 1 digits cannot
                // be submitted.
                PinMode.LOGIN -> Button(
                    onClick = {
                        model.login(pin)
                        // Başarılı girişte sessionOpen true olur ve yukarıdaki LaunchedEffect
                        // mode=MENU'ye geçirir.
                        pin = ""
                    },
                    enabled = pin.length >= UltraClient.PIN_MIN_DIGITS && !state.locked && !state.busy,
                ) { Text("Giriş") }
                PinMode.MENU -> Button(onClick = onDismiss) { Text("Tamam") }
                // The mode goes back to MENU and both fields are cleared as soon as changePin is
                // called. The outcome is not checked here.
                PinMode.CHANGE -> Button(
                    onClick = {
                        model.changePin(oldPin, newPin)
                        oldPin = ""
                        newPin = ""
                        mode = PinMode.MENU
                    },
                    enabled = oldPin.length >= UltraClient.PIN_MIN_DIGITS && newPin.length >= UltraClient.PIN_MIN_DIGITS && !state.busy,
                ) { Text("Değiştir") }
            }
        },
        dismissButton = {
            if (mode == PinMode.CHANGE) {
                // Geri returns to MENU without clearing oldPin or newPin, so opening CHANGE again
                // shows the earlier entries.
                TextButton(onClick = { mode = PinMode.MENU }) { Text("Geri") }
            } else {
                // In LOGIN and MENU this only dismisses the dialog; the session stays as it is.
                TextButton(onClick = onDismiss) { Text("Kapat") }
            }
        },
    )
}

/**
 * Masked numeric input used by every PIN entry. The caller owns the value and gets back only the
 * filtered text.
 */
@Composable
private fun PinField(label: String, value: String, enabled: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(UltraClient.PIN_MAX_DIGITS)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
}
