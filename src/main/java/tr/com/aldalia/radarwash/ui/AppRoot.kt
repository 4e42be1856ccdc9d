/*
 * Builds the app's top-level Compose screen: a Scaffold whose header, bottom bar and body are
 * chosen from the connection state, the PIN session and the selected tab. RadarWashApp collects
 * DeviceViewModel's ui and session flows, shows their messages as snackbars, reports ON_STOP to
 * the model and runs a one-second tick so the remaining session minutes are recomputed. While the
 * connection is OFF only the connect screen is shown. It is fed by rememberBleBlocker, which
 * rebuilds a Bluetooth readiness blocker through computeBlocker on every resume and after every
 * permission result. BlockerHint turns that blocker into a message and, for permission cases, a
 * request button.
 */
package tr.com.aldalia.radarwash.ui

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.LocalCarWash
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import tr.com.aldalia.radarwash.DeviceViewModel
import tr.com.aldalia.radarwash.permissions.BleReadiness
import kotlinx.coroutines.delay

// Sekme indeksleri.
private const val TAB_SAHA = 0
private const val TAB_DURUM = 1
private const val TAB_SERVIS = 2
private const val TAB_AYRINTI = 3
private const val TAB_YAZILIM = 4
/**
 * The list order must match the TAB_ constants: the bottom bar uses each entry's list index as the
 * tab value, and the body's when compares that value with the constants.
 */
internal val TABS = listOf(
    Tab("Saha", Icons.Filled.LocalCarWash),
    Tab("Durum", Icons.Filled.Dashboard),
    Tab("Servis", Icons.Filled.Build),
    Tab("Ayrıntı", Icons.Filled.Tune),
    Tab("Yazılım", Icons.Filled.SystemUpdate),
)

/** Uygulamanın girişi: etkinliğin [DeviceViewModel]'ini alıp [RadarWashApp]'i çizer. */
@Composable
fun DeviceApp() = RadarWashApp(viewModel())

/**
 * Top-level screen for one DeviceViewModel. Nothing is drawn from local data except the tab index,
 * the PIN dialog flag and the tick time; everything else is read from the model's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadarWashApp(model: DeviceViewModel) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the host is
    // below STARTED and the last value is kept for drawing.
    val ui by model.ui.collectAsStateWithLifecycle()
    val session by model.session.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Held with remember, not rememberSaveable, so the selected tab survives recomposition but not
    // recreation of the activity.
    val tab = remember { mutableStateOf(TAB_SAHA) }
    val showPin = remember { mutableStateOf(false) }
    // The first value is the current blocker (null when nothing blocks BLE) and the second
    // launches the permission request; both go to ConnectScreen.
    val (blocker, requestPermissions) = rememberBleBlocker()

    // Bağlanınca Saha sekmesine dön.
    LaunchedEffect(ui.conn) {
        // This runs on every conn change. Only a switch to BLE or DEMO resets the tab. On OFF the
        // old index is kept, but the bottom bar is hidden.
        if (ui.conn != DeviceViewModel.Conn.OFF) tab.value = TAB_SAHA
    }

    // Host Activity ON_STOP → ViewModel'e bildir.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner removes the old observer and registers a fresh one, and
    // leaving composition removes it too.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) model.onAppBackground()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // An error takes precedence over a notice. showSnackbar suspends until the snackbar is
    // dismissed or times out, and only then are the messages cleared. If either key changes first,
    // this coroutine is cancelled before clearMessages and the new message is shown instead.
    LaunchedEffect(ui.error, ui.notice) {
        val msg = ui.error ?: ui.notice ?: return@LaunchedEffect
        snackbar.showSnackbar(msg)
        model.clearMessages()
    }

    // Oturum süresi sayacı için 1 sn'lik yeniden-çizim nabzı.
    val tickNow = remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop never ends by itself; it restarts when session.open changes and stops when the
    // composable leaves composition. Each write to tickNow triggers recomposition, so remainingMs
    // below is reevaluated about once a second.
    LaunchedEffect(session.open) {
        while (true) {
            tickNow.value = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Evaluated on every recomposition against the latest tick; null means the session gives no
    // remaining time to show.
    val remainingMs = session.remainingMs(tickNow.value)
    // Rounded up, so "at most N min" never understates, and a past deadline is clamped to 0. For
    // example, 119_999 ms gives 2 and -5_000 ms gives 0. The value stays null when remainingMs is null.
    val remainingMin = remainingMs?.let { ((it + 59_999) / 60_000).coerceAtLeast(0) }

    // The top bar actions and the bottom bar are only present while connected; with conn OFF the
    // body is the connect screen alone.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Falls back to the fixed app title while no identity has been read, for
                        // example right after connecting or with no device.
                        Text(ui.identity?.nameplate?.brandModel ?: "RadarWash Servis",
                            fontWeight = FontWeight.Bold)
                        // Exhaustive over the three Conn values, so adding a value to Conn
                        // requires a subtitle here. Under BLE the receiver label and firmware
                        // version are only shown once the identity is known.
                        val sub = when (ui.conn) {
                            DeviceViewModel.Conn.OFF -> "Cihaz yok"
                            DeviceViewModel.Conn.BLE -> {
                                val id = ui.identity
                                if (id != null) "${id.nameplate.receiverLabel} · ${id.nameplate.firmwareVersion}"
                                else "Bağlı"
                            }
                            DeviceViewModel.Conn.DEMO -> "DEMO cihaz"
                        }
                        Text(sub, style = MaterialTheme.typography.bodySmall)
                    }
                },
                actions = {
                    if (ui.conn != DeviceViewModel.Conn.OFF) {
                        // An open session shows a badge and no login button; a closed one offers
                        // the button that raises the same PIN dialog as the session strip.
                        if (session.open) {
                            StatusBadge("PIN açık", Tone.OK)
                        } else {
                            OutlinedButton(onClick = { showPin.value = true }) {
                                Text("PIN gir", maxLines = 2, softWrap = true)
                            }
                            Spacer(Modifier.width(6.dp))
                        }
                        // Disconnecting moves conn to OFF, which removes the bars and brings back
                        // the connect screen.
                        IconButton(onClick = { model.disconnect() }) {
                            Icon(Icons.Filled.BluetoothDisabled, contentDescription = "Bağlantıyı kes")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        bottomBar = {
            if (ui.conn != DeviceViewModel.Conn.OFF) {
                // Item indices 0 to 4 come from TABS, so the selected item is whichever entry's
                // index equals tab.value.
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceVariant) {
                    TABS.forEachIndexed { i, t ->
                        NavigationBarItem(
                            selected = tab.value == i,
                            onClick = { tab.value = i },
                            icon = { Icon(t.icon, contentDescription = t.label) },
                            label = { Text(t.label) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The blocker and request action are passed down so the connect screen can show why
            // scanning is not possible and ask for permissions.
            if (ui.conn == DeviceViewModel.Conn.OFF) {
                ConnectScreen(model, ui, blocker, requestPermissions)
            } else {
                Column(Modifier.fillMaxSize()) {
                    // testMode is nullable; only an explicit true shows the band, so an unknown
                    // state shows nothing.
                    if (ui.testMode == true) TestModeBand()
                    SessionStrip(
                        open = session.open,
                        remainingMin = remainingMin,
                        locked = ui.locked,
                        lockRemainingS = ui.lockRemainingS,
                        wrongPinCount = ui.wrongPinCount,
                        onLogin = { showPin.value = true },
                    )
                    // The session strip stays above the tab content on every tab, so PIN state and
                    // remaining time are always visible while connected.
                    Box(Modifier.fillMaxSize()) {
                        // The else branch is what TAB_YAZILIM reaches, along with any index
                        // outside the named constants.
                        when (tab.value) {
                            TAB_SAHA -> SahaScreen(model, ui)
                            TAB_DURUM -> StatusScreen(model, ui, session.open)
                            // Status and service screens receive session.open directly, so they
                            // can react to the PIN session without reading it again.
                            TAB_SERVIS -> ServisScreen(model, ui, session.open)
                            TAB_AYRINTI -> DetailHost(model, ui)
                            else -> FirmwareScreen(model)
                        }
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold so the dialog sits over the whole screen; it stays up until its
    // onDismiss resets the flag.
    if (showPin.value) {
        PinDialog(model, ui, session.open, onDismiss = { showPin.value = false })
    }
}

/** Test modu açıkken gösterilen uyarı bandı. */
@Composable
private fun TestModeBand() {
    // errorContainer colours mark the band as a warning across the full width above the session
    // strip.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            "TEST MODU — çekirdek motor hız eşiğini (VPULSE), sensör tespit " +
                "gecikmesini (DLYTM) veya ACWTIME'ı override etti. Bu değerlerdeki " +
                "OLUMLU GO/NO-GO bu güç döngüsünde KALICI olarak geçersiz; nihai " +
                "doğrulama orijinal değerlere dönülmüş temiz cihazda tekrarlanmalı.",
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
        )
    }
}

/** Ayrıntı sekmesinin alt bölümleri. */
private val DETAIL_TABS = listOf("Radar", "G/Ç", "Parametre", "Olaylar")

/**
 * Sub-navigation for the detail tab: a scrollable chip row picks one of four screens by list
 * index.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetailHost(model: DeviceViewModel, ui: DeviceViewModel.UiState) {
    // Local to DetailHost, so switching to another main tab drops it from composition and coming
    // back starts again at Radar.
    val sub = remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        // horizontalScroll keeps all four chips reachable when the screen is too narrow to fit
        // them side by side.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            DETAIL_TABS.forEachIndexed { i, label ->
                FilterChip(
                    selected = sub.value == i,
                    onClick = { sub.value = i },
                    label = { Text(label) },
                )
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Indices follow DETAIL_TABS order; the else branch covers index 3, Olaylar.
            when (sub.value) {
                0 -> RadarScreen(ui)
                1 -> IoTestScreen(model, ui)
                2 -> ParamsScreen(model, ui)
                else -> EventsScreen(model, ui)
            }
        }
    }
}

/** Gövde-üstü oturum şeridi: PIN durumu renk ve metinle gösterilir; kilitli
 * değilken dokununca giriş açılır. */
@Composable
private fun SessionStrip(
    open: Boolean,
    remainingMin: Long?,
    locked: Boolean,
    lockRemainingS: Int?,
    wrongPinCount: Int,
    onLogin: () -> Unit,
) {
    // Checked in order: locked wins over open, and open over closed. For example, locked with
    // lockRemainingS 30 reads "PIN kilitli — 30 sn sonra tekrar deneyin" whatever the session
    // state is.
    val (tone, text) = when {
        locked -> Tone.DANGER to
            ("PIN kilitli — " + (lockRemainingS?.let { "$it sn sonra tekrar deneyin" } ?: "kalan süre bilinmiyor"))
        open -> Tone.OK to
            ("PIN oturumu açık" + (remainingMin?.let { " · en fazla $it dk kaldı" } ?: ""))
        else -> Tone.WARN to
            ("PIN oturumu kapalı — yazma işlemleri reddedilir" +
                (if (wrongPinCount > 0) " · $wrongPinCount hatalı deneme" else ""))
    }
    // The whole strip is the touch target. It is disabled only while locked, so it still opens the
    // PIN dialog when the session is already open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !locked, onClick = onLogin)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        StatusDot(tone, text)
    }
}

// --- BLE engelleyici ---------------------------------------------------------

/** Anlık BLE hazırlık engelleyicisi ve izin isteme eylemi; ON_RESUME'da ve
 * izin sonucunda yeniden hesaplanır. */
@Composable
fun rememberBleBlocker(): Pair<BleReadiness.Blocker?, () -> Unit> {
    // Read at composition, but not a key of the remember below; the blocker is recomputed only
    // when tick or asked changes.
    val context = LocalContext.current
    // Only a change counter: each increment is a new remember key, which forces computeBlocker to
    // run again.
    val tick = remember { mutableStateOf(0) }
    val asked = remember { mutableStateOf(false) }
    // Kullanıcı Ayarlar'dan dönünce (onResume) engelleyiciyi yeniden hesapla.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) tick.value++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The result map is ignored; the callback only marks that the user was asked and bumps tick,
    // so the state is read from the system again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { asked.value = true; tick.value++ }
    // asked is both a key and an input, because whether a denial counts as permanent depends on a
    // request having been made.
    val blocker = remember(tick.value, asked.value) {
        computeBlocker(context, asked.value)
    }
    // asked is set before launching, so a permanent-denial check can apply even if the result
    // callback never runs.
    val request: () -> Unit = {
        asked.value = true
        launcher.launch(BleReadiness.permissions().toTypedArray())
    }
    return blocker to request
}

/**
 * Collects platform facts about the Bluetooth adapter, permissions and location services, and
 * leaves the choice of blocker to BleReadiness.firstBlocker.
 */
private fun computeBlocker(context: Context, asked: Boolean): BleReadiness.Blocker? {
    // A missing BluetoothManager gives a null adapter, which is reported as hasAdapter = false.
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val adapter = manager?.adapter
    val perms = BleReadiness.permissions()
    // all is true on an empty list, so if BleReadiness.permissions() returns nothing the
    // permissions count as granted.
    val granted = perms.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    val activity = context as? Activity
    // "Kalıcı ret": izin istendi + hâlâ yok + rationale gösterilmiyor.
    val forever = asked && !granted && perms.none {
        // With a non-Activity context the lambda is always false, so after a request any missing
        // permission is treated as permanently denied.
        activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
    }
    // Çağrı fırlatırsa adaptör kapalı sayılır.
    val adapterOn = runCatching { adapter?.isEnabled == true }.getOrDefault(false)
    // Konum servisi: GPS ya da ağ sağlayıcısından biri açık olmalı.
    val locationOn = runCatching {
        // A null LocationManager counts as location off, the same result as a thrown call.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    }.getOrDefault(false)
    // Named arguments keep each fact tied to its parameter; the order in which blockers win is
    // decided inside firstBlocker.
    return BleReadiness.firstBlocker(
        permissionsGranted = granted,
        permissionsDeniedForever = forever,
        hasAdapter = adapter != null,
        bluetoothOn = adapterOn,
        locationServicesOn = locationOn,
    )
}

/**
 * Renders one blocker as centred text, with a permission button only where an action is paired
 * with it.
 */
@Composable
fun BlockerHint(blocker: BleReadiness.Blocker, onRequestPermissions: () -> Unit) {
    // The when has no else branch, so every Blocker value must be listed here; a null action means
    // no button is drawn.
    val (text, action) = when (blocker) {
        BleReadiness.Blocker.NO_ADAPTER ->
            "Bu cihazda Bluetooth yok — uygulama yalnız BLE ile çalışır." to null
        BleReadiness.Blocker.PERMISSION ->
            "Yakındaki cihazlar için izin gerekli (Android 12+: Yakındaki cihazlar)." to
                onRequestPermissions
        // This case is also given the request action, so the button relaunches the system
        // permission request.
        BleReadiness.Blocker.PERMISSION_DENIED_FOREVER ->
            "İzin kalıcı olarak reddedildi — Ayarlar → Uygulamalar → RadarWash Servis → İzinler." to
                onRequestPermissions
        BleReadiness.Blocker.BLUETOOTH_OFF ->
            "Bluetooth kapalı — açın ve taramayı yenileyin." to null
        BleReadiness.Blocker.LOCATION_SERVICES_OFF ->
            "Konum servisi kapalı (Android 11 ve altında tarama bunu ister)." to null
    }
    Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // The button runs the same request lambda from rememberBleBlocker, whose result bumps
            // tick and refreshes the blocker.
            if (action != null) Button(onClick = action) { Text("İzin ver") }
        }
    }
}
