/*
 * Renders the device status screen as one scrolling column of cards built from a
 * DeviceViewModel.UiState snapshot: node identity and uptime, CAN node health, the four inputs,
 * the E-stop lock, stop acknowledgement, the output mask, cycle notes and diagnostics. Data flows
 * one way, from state.status, state.inputs, state.layout and state.testMode into text and status
 * dots. The only way back is three model calls. estopClear and ackStop are reached only through a
 * confirmation dialog whose open flag is remembered local state, while readLayout is called
 * directly. Each card handles a null status or null inputs by showing dashes or an unreadable
 * message instead of values.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes
import tr.com.aldalia.radarwash.protocol.ultrans.UltraSignals
import tr.com.aldalia.radarwash.protocol.ultrans.YerlesimLogic

/**
 * Durum ekranı: düğüm bilgisi ve sağlığı, girişler, E-stop kilidi,
 * duruş onayı, çıkış maskesi ve tanılama.
 */
@Composable
fun StatusScreen(model: DeviceViewModel, state: DeviceViewModel.UiState, sessionOpen: Boolean) {
    // st may be null, so every field read below goes through ?. and the screen still renders with
    // "—" placeholders before any status is available.
    val st = state.status
    // The dialog flags survive recomposition through remember. They are set only by the buttons
    // below and cleared on confirm, cancel or dismiss.
    var confirmEstop by remember { mutableStateOf(false) }
    var confirmAck by remember { mutableStateOf(false) }
    // 1 = E-stop kilidi, 2 = operatör onayı bekleyen duruş
    val lock = st?.lock

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // --- DURUM ---
        SectionCard(
            "Düğüm",
            note = "rol ve adres kartının yazılımından okunur",
        ) {
            KeyValue("Rol", st?.role ?: "—")
            KeyValue("Düğüm", st?.let { "${it.node}" } ?: "—")
            // Whole seconds are split into minutes and leftover seconds, so uptimeS = 125 gives "2
            // dk 5 sn". Large values stay in minutes and never roll over into hours.
            KeyValue("Çalışma süresi",
                st?.let { "${it.uptimeS / 60} dk ${it.uptimeS % 60} sn" } ?: "—")
            // The tone is chosen by lock value in this order: 1 is danger, LOCK_STOP_ACK is
            // warning, and anything else, including null, is neutral.
            KeyValue("Kilit", UltraCodes.lockText(lock),
                when (lock) {
                    1 -> Tone.DANGER
                    UltraCodes.LOCK_STOP_ACK -> Tone.WARN
                    else -> Tone.NEUTRAL
                })
            // The divider and banner lines appear only when the banner list has entries, so an
            // empty list adds nothing to the card.
            if (state.banner.isNotEmpty()) {
                HorizontalDivider()
                state.banner.forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
            DevDetails("Rol/düğüm/süre: durum paketi. Rol ataması: kimlik paketi.")
        }

        // --- SAĞLIK VE ÇIKIŞLAR ---
        SectionCard("Düğüm sağlığı (4)", note = "CAN hattında görülen düğümler") {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                (1..4).forEach { n ->
                    val alive = st != null && UltraSignals.nodeAlive(st.healthyMask, n)
                    // With no status, every node counts as not alive and shows "YOK", so a missing
                    // status packet looks the same as all four nodes being absent.
                    Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                        StatusDot(if (alive) Tone.OK else Tone.DANGER, if (alive) "CANLI" else "YOK")
                        Text("düğüm $n", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            val mask = st?.healthyMask
            Text(
                when {
                    // Unlike the dots above, this summary tells a null mask apart from a mask with
                    // no live nodes. Otherwise the live node numbers are joined and the first
                    // letter is capitalised, so nodes 1 and 3 give "Düğüm 1, düğüm 3" and an empty
                    // list becomes "Hiçbir düğüm görünmüyor".
                    mask == null -> "Düğüm listesi okunamadı"
                    else -> (1..4).filter { UltraSignals.nodeAlive(mask, it) }
                        .joinToString(", ") { "düğüm $it" }.ifEmpty { "hiçbir düğüm görünmüyor" }
                        .replaceFirstChar {c -> c.uppercase()}
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            DevDetails("CAN sağlık maskesi: ${mask ?: "—"} (bit0..3 = düğüm 1..4)")
        }

        SectionCard("Girişler", note = "alarm kutupları kart yazılımına göre") {
            val inp = state.inputs
            // Without an inputs snapshot, the four rows are replaced by a single message rather
            // than drawn as idle.
            if (inp == null) {
                Text("Girişler okunamadı", style = MaterialTheme.typography.bodyMedium)
            } else {
                // The last argument marks whether the active state is an alarm. G1 to G3 pass true
                // and show danger when active, while G4 passes false and shows an informational
                // tone instead.
                SignalRow("G1 E-stop hattı", inp.estopActive, "BASILI (acil stop)",
                    "24 V var (normal)", true)
                SignalRow("G2 Su seviyesi", inp.lowWater, "SU YOK (alarm)",
                    "seviye normal", true)
                SignalRow("G3 VFD arıza", inp.vfdFault, "ARIZA", "normal", true)
                SignalRow("G4 Yedek", inp.spare, "aktif", "pasif", false)
            }
        }

        SectionCard("E-stop kilidi",
            note = "yalnız MASTER · basılı buton bırakılmadan açılmaz") {
            // Only an explicit true counts as pressed. Null inputs read as not pressed, so the
            // text says normal even when the line state is unknown.
            val pressed = state.inputs?.estopActive == true
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, null, tint = if (pressed) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.tertiary)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (pressed) "E-stop hattı basılı — kilit açılmaz" else "E-stop hattı normal",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The button is disabled only while busy, regardless of the lock or input state, and
            // the board's reply decides whether the unlock succeeds.
            OutlinedButton(
                onClick = { confirmEstop = true },
                enabled = !state.busy,
            ) { Text("Kilidi açmayı dene (buton bırakılınca)") }
            Text(
                "Buton hâlâ basılıysa kart kilidi açmaz; açılacak kilit " +
                    "yoksa da komut reddedilir. Reddin gerekçesi bildirimde görünür.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            DevDetails(
                "Komut: ESTOP_CLEAR. Kod 3 = buton hâlâ basılı, 2 = açılacak " +
                    "kilit yok.")
        }

        SectionCard("Duruş onayı",
            note = "sağlık / çevrim tavanı duruşu — yalnız MASTER · PIN oturumu gerekir") {
            val pending = lock == UltraCodes.LOCK_STOP_ACK
            // Branch order matters here: pending wins, then lock 1, then a missing lock field, and
            // any other reported value reads as OK.
            val tone = when {
                pending -> Tone.WARN
                lock == 1 -> Tone.DANGER
                lock == null -> Tone.NEUTRAL
                else -> Tone.OK
            }
            StatusDot(tone, UltraCodes.lockText(lock))
            // All three conditions must hold, so the acknowledgement can only be requested while a
            // stop is pending, a PIN session is open and no command is busy.
            Button(
                onClick = { confirmAck = true },
                enabled = pending && sessionOpen && !state.busy,
            ) { Text("Durdurmayı onayla (aracı indir)") }
            Text(
                when {
                    // The hint follows the same conditions as the button. A pending stop without a
                    // session is explained first, a null lock field gets its own message, and the
                    // fallback covers every other value.
                    pending && !sessionOpen ->
                        "Oturum kapalı — onay için PIN girişi gerekir (üstteki kilit simgesi)."
                    pending ->
                        "Kart, sağlık maskesi ya da çevrim tavanı nedeniyle durdu ve " +
                            "operatör onayı bekliyor. Onay işlem hattını AÇMAZ: kart bir " +
                            "sonraki adımda aracın yok olduğunu doğrular; araç yoksa " +
                            "çevrim biter, varsa duruş sürer."
                    lock == null ->
                        "Kart kilit alanını bildirmiyor (eski yazılım). Onay gerekip " +
                            "gerekmediği bu ekrandan görülemez."
                    else ->
                        "Onay bekleyen duruş yok. Durum değişince düğme kendiliğinden açılır."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            DevDetails(
                "Komut: [4,7] → APP,ACK,<kod>. Kod 0 onay kaydedildi, 2 onay bekleyen " +
                    "duruş yok, 4 yalnız MASTER. BLE kapısı P32 = NEED_SESSION. " +
                    "<kilit> alanı STS'nin 9. alanıdır.")
        }

        SectionCard("Çıkışlar (maske)",
            note = "kanal numarası — işlev eşlemesi parametreler ekranında",
            ) {
            // A null status falls back to mask 0, so unlike the health row, an unread status is
            // drawn exactly as mask 0 would be.
            val mask = st?.outputMask ?: 0
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                (1..4).forEach { ch ->
                    val on = UltraSignals.outputOn(mask, ch)
                    Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                        StatusDot(if (on) Tone.OK else Tone.NEUTRAL, if (on) "AÇIK" else "kapalı")
                        Text("çıkış $ch", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        SectionCard("Çevrim / kapılar",
            note = "kapı genişliği Radar sekmesinde; FSM durumu okunamıyor",
            ) {
            Text(
                "Kart çalışma durumunu (IDLE / YIKAMA / STOPPED) telefona " +
                    "aktarmıyor; yalnız yukarıdaki kilit alanı ve reddettiği " +
                    "komutların gerekçesi ipucu verir. Kapı A/B genişliği " +
                    "artık karttan okunuyor — Radar sekmesindeki \"Kapı " +
                    "genişliği\" kartında, KESTİRİM uyarısıyla birlikte.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            DevDetails(
                "FSM durumu için okuma komutu yok; yalnız TEST/ESTOP redlerinde " +
                    "FSM kodu görünür. Kapı genişliği: [4,8,<0|1>] → " +
                    "GATE,A|B,<var>,<cm>,<cerceve_cm>,<iki>,<bozuk>,<radar>.")
            // The test mode row appears only when testMode is non-null, so the card omits the row
            // rather than showing a dash.
            state.testMode?.let { KeyValue("Test modu", if (it) "AÇIK" else "kapalı") }
        }

        // --- TANI VE GELİŞMİŞ ---
        SectionCard("Tanılama") {
            KeyValue("Kurulum", YerlesimLogic.reportLine(state.layout))
            Text(
                "Ekran, karttan sürekli durum ve 4 düğümün mesafesini okur. " +
                    "Bağlantı koptuğunda PIN oturumu kapanır; yeniden giriş gerekir.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            DevDetails(
                "Yoklama: her 1000 ms durum + giriş + 4 radar; her 1. turda kapı A/B " +
                    "teşhisi. Yerleşim: [3,1] bağlantıda bir kez, yazma/fabrika sonrası " +
                    "yeniden okunur (1 s'lik yoklama turuna EKLENMEZ).")
            // readLayout is called directly, without the confirmation step used for the E-stop and
            // acknowledgement commands.
            OutlinedButton(
                onClick = { model.readLayout() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Yerleşim raporunu yeniden işle") }
        }
    }

    // The dialogs are emitted after the Column, outside the scrolling content. Each one opens only
    // when its flag was set by the matching button.
    if (confirmEstop) {
        // The confirm button clears the flag before calling estopClear, so the dialog closes on
        // the same click. Cancel and outside dismissal only clear the flag.
        AlertDialog(
            onDismissRequest = { confirmEstop = false },
            confirmButton = {
                Button(onClick = {
                    confirmEstop = false
                    model.estopClear()
                }) { Text("Dene") }
            },
            dismissButton = { TextButton({ confirmEstop = false }) { Text("İptal") } },
            title = { Text("E-stop kilidini aç") },
            text = { Text("Buton bırakılmadan kart kilidi açmaz; komut " +
                "oturum ve yetki denetiminden (yalnız MASTER) geçer. " +
                "Sonuç gölge bildirimde kodlu olarak görünür.") },
        )
    }
    if (confirmAck) {
        // This dialog follows the same pattern as the E-stop dialog, but its action is ackStop.
        // Its flag can only be set by a click on the acknowledge button, and only while that
        // button was enabled.
        AlertDialog(
            onDismissRequest = { confirmAck = false },
            confirmButton = {
                Button(onClick = {
                    confirmAck = false
                    model.ackStop()
                }) { Text("Dene") }
            },
            dismissButton = { TextButton({ confirmAck = false }) { Text("İptal") } },
            title = { Text("Duruşu onayla") },
            text = { Text("Kart bir sonraki adımda aracın yok olduğunu " +
                "kendi doğrular; araç yokken onay çevrimi bitirir, varsa " +
                "duruş sürer. Komut oturum ve yetki denetiminden geçer.") },
        )
    }
}

/**
 * Draws one input line as a label on the left and a status dot on the right, chosen from the
 * active flag and from whether activity means an alarm. An active alarm gives DANGER with
 * activeText, an active non-alarm gives INFO, and the idle state always gives OK with idleText.
 */
@Composable
private fun SignalRow(label: String, active: Boolean, activeText: String,
                      idleText: String, activeIsAlarm: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        // For G4 reported active, activeIsAlarm is false, so the second branch yields INFO with
        // the text "aktif".
        StatusDot(
            tone = if (active && activeIsAlarm) Tone.DANGER
                   else if (active) Tone.INFO else Tone.OK,
            text = if (active) activeText else idleText,
        )
    }
}
