/*
 * Hosts the single Compose activity. JalrorenRoot waits for the stored onboarding flag and shows
 * onboarding until that flag is true, then hands over to MainNavigator. MainNavigator owns the tab
 * state and four activity-scoped view models, and it runs one-off startup effects for the
 * notification permission, the battery-optimization request, the update check and autoconnect. The
 * activity shares a tile auto-connect request with the UI through a StateFlow: onCreate or
 * onNewIntent raises it, MainNavigator acts on it, and consumeTileAutoConnect clears it. VPN
 * consent intents flow from VpnViewModel to a result launcher, and the result goes back to the
 * same view model.
 */
package com.jalroren.vpn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.RussianAppsRegistry
import com.jalroren.vpn.data.UpdateChecker
import com.jalroren.vpn.data.UpdateInfo
import com.jalroren.vpn.data.VpnStatus
import com.jalroren.vpn.service.VpnPrefs
import com.jalroren.vpn.ui.components.BottomNav
import com.jalroren.vpn.ui.components.HomeTab
import com.jalroren.vpn.ui.screens.AccountScreen
import com.jalroren.vpn.ui.screens.ExclusionsScreen
import com.jalroren.vpn.ui.screens.HomeScreen
import com.jalroren.vpn.ui.screens.OnboardingScreen
import com.jalroren.vpn.ui.screens.SettingsScreen
import com.jalroren.vpn.ui.screens.UpdateDialog
import com.jalroren.vpn.ui.theme.JalrorenColors
import com.jalroren.vpn.ui.theme.JalrorenTheme
import com.jalroren.vpn.viewmodel.AccountViewModel
import com.jalroren.vpn.viewmodel.ExclusionsViewModel
import com.jalroren.vpn.viewmodel.SettingsViewModel
import com.jalroren.vpn.viewmodel.VpnViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Intent extra key read by onCreate and onNewIntent; only a true value requests an
         * auto-connect.
         */
        const val EXTRA_AUTOCONNECT_FROM_TILE = "autoconnect_from_tile"
    }

    /**
     * Only this class writes the flag, through onCreate, onNewIntent and consumeTileAutoConnect;
     * MainNavigator sees only the read-only view below.
     */
    private val _tileAutoConnect = MutableStateFlow(false)
    val tileAutoConnect: StateFlow<Boolean> = _tileAutoConnect.asStateFlow()

    /**
     * Called by MainNavigator once it has handled the request, so that one request is not acted on
     * twice; a later new intent can raise the flag again.
     */
    fun consumeTileAutoConnect() { _tileAutoConnect.value = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Only an explicit true extra sets the flag. A missing extra or a null intent leaves it
        // false, and so does a recreation, which is handed the same launch intent again.
        if (savedInstanceState == null && intent?.getBooleanExtra(EXTRA_AUTOCONNECT_FROM_TILE, false) == true) {
            _tileAutoConnect.value = true
            Log.i(TAG, "onCreate: launched from QSTile auto-connect")
        }

        // One theme and background surface wrap the whole tree, so the onboarding screens and the
        // main screens share them.
        setContent {
            JalrorenTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    JalrorenRoot()
                }
            }
        }
    }

    /** Flags a tile-triggered auto-connect when the running activity receives a new intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // No saved-state check is needed here, because each new intent is a fresh request. A false
        // or missing extra leaves the current flag as it is rather than clearing it.
        if (intent.getBooleanExtra(EXTRA_AUTOCONNECT_FROM_TILE, false)) {
            _tileAutoConnect.value = true
            Log.i(TAG, "onNewIntent: QSTile auto-connect")
        }
    }

    /**
     * Opens the system prompt to exempt this package from battery optimization, unless the
     * exemption is already in place. MainNavigator calls it only on the first run. Any exception
     * from starting the activity is logged and swallowed, so the app carries on without the
     * prompt.
     */
    fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val pkg = packageName
        if (pm.isIgnoringBatteryOptimizations(pkg)) {
            Log.i(TAG, "Battery optimization already disabled for $pkg")
            return
        }
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The action takes the target app as a package: URI; here that is this app's own
                // package.
                data = Uri.parse("package:$pkg")
            }
            startActivity(intent)
            Log.i(TAG, "Launched ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
        } catch (e: Exception) {
            Log.w(TAG, "battery optimization request failed", e)
        }
    }
}

/**
 * File-private tag shared by the activity and the composables below.
 */
private const val TAG = "MainActivity"

@Composable
fun JalrorenRoot() {
    val context = LocalContext.current
    // Remembered per context, so recompositions reuse one repository rather than building a new
    // one each time.
    val prefs = remember(context) { PreferencesRepository(context) }
    val onboardingDone by prefs.onboardingDone.collectAsStateWithLifecycle(initialValue = null)

    // onboardingDone: null = ещё грузится из DataStore
    when (onboardingDone) {
        null -> {
            // Пустой экран пока грузится — предотвращает "flash"
            Box(Modifier.fillMaxSize().background(JalrorenColors.Background))
        }
        false -> {
            // Both callbacks store done = true. This flips onboardingDone on the next emission and
            // swaps in MainNavigator; the skip path stores an empty exclusion list.
            OnboardingScreen(
                onApplyScan = { excluded ->
                    prefs.applyOnboardingBlocking(excluded, done = true)
                    // разрешение уведомлений запрашивается в MainNavigator через rememberLauncherForActivityResult
                },
                onSkip = {
                    prefs.applyOnboardingBlocking(emptyList(), done = true)
                },
                scanInstalled = { RussianAppsRegistry.installedRussianApps(context.packageManager) }
            )
        }
        true -> {
            MainNavigator()
        }
    }
}

/**
 * Builds the tabbed main screen and runs its startup effects. Each LaunchedEffect(Unit) below
 * starts when MainNavigator enters composition and is cancelled when it leaves.
 */
@Composable
private fun MainNavigator() {
    // rememberSaveable — выбранная вкладка переживает пересоздание Activity
    var currentTab by rememberSaveable { mutableStateOf(HomeTab.Vpn) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember(context) { PreferencesRepository(context) }

    // viewModel() scopes these to the activity's store owner, so they outlive configuration
    // changes and tab switches.
    val vpnVm: VpnViewModel = viewModel()
    val accountVm: AccountViewModel = viewModel()
    val exclusionsVm: ExclusionsViewModel = viewModel()
    val settingsVm: SettingsViewModel = viewModel()

    // POST_NOTIFICATIONS для Android 13+: запрашиваем один раз при старте (single-activity — rememberLauncherForActivityResult работает здесь).
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.i(TAG, "POST_NOTIFICATIONS granted=$granted")
    }

    LaunchedEffect(Unit) {
        // The runtime notification permission exists only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                Log.i(TAG, "Requesting POST_NOTIFICATIONS")
                // The result is only logged; a denial is not asked about again until this effect
                // runs on a later entry into composition.
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Запрос игнорирования оптимизации батареи.
    // Показываем один раз при первом запуске.
    LaunchedEffect(Unit) {
        // The flag is stored before the prompt opens, so the prompt is not repeated even if the
        // user leaves it unanswered. If the context is not a MainActivity, the flag is still set
        // and no prompt appears.
        val alreadyRequested = prefs.batteryOptRequested.first()
        if (!alreadyRequested) {
            prefs.setBatteryOptRequested(true)
            (context as? MainActivity)?.requestBatteryOptimizationExemption()
        }
    }

    // Тайл запросил автоконнект: включаем VPN, если он ещё не подключён, и сбрасываем флаг
    val activity = context as? MainActivity
    // Outside a MainActivity this falls back to a flow that stays false, so the effect below never
    // acts.
    val tileAutoConnect by (activity?.tileAutoConnect ?: MutableStateFlow(false).asStateFlow())
        .collectAsStateWithLifecycle()
    val vpnState by vpnVm.state.collectAsStateWithLifecycle()
    // Keyed on the flag, so the effect reruns on each change; the rerun caused by clearing the
    // flag sees false and does nothing.
    LaunchedEffect(tileAutoConnect) {
        if (tileAutoConnect) {
            Log.i(TAG, "tileAutoConnect: status=${vpnState.status}")
            if (!vpnState.isConnected && !vpnState.isReconnecting && vpnState.status != VpnStatus.Connecting) {
                vpnVm.toggleVpn("MainActivity:tileAutoConnect")
            }
            // The flag is cleared whether or not a toggle happened, so a tile request that arrives
            // while the VPN is already connected, reconnecting or connecting is dropped.
            activity?.consumeTileAutoConnect()
        }
    }

    // Check for updates on app open, once per composition.
    val pendingUpdate = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateChecked = remember { mutableStateOf(false) }
    // Holds (bytes done, bytes total) while a download runs, or null when there is none. Non-null
    // shows the progress dialog; onInstall sets it and installUpdate updates it and clears it.
    val downloadProgress = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    LaunchedEffect(Unit) {
        if (updateChecked.value) return@LaunchedEffect
        updateChecked.value = true
        // The beta choice is read once, so changing it later has no effect until MainNavigator is
        // composed again.
        val betaEnabled = prefs.betaChannelEnabled.first()
        val info = UpdateChecker(context).check(
            currentCode = BuildConfig.VERSION_CODE,
            betaEnabled = betaEnabled,
        )
        // Respect the user's "don't show again" choice: skip the dialog
        // when DataStore has this version recorded as skipped.
        val skippedCode = prefs.skippedVersionCode.first()
        // A null result leaves pendingUpdate null, so no dialog appears. Example: with skippedCode
        // 42, an update with code 42 is hidden, while code 43 still shows the dialog.
        if (info != null && info.code == skippedCode) {
            Log.i(TAG, "Update ${info.code} skipped by user (skippedCode=$skippedCode)")
            pendingUpdate.value = null
        } else {
            pendingUpdate.value = info
        }
    }

    // Launcher для системного диалога разрешения VPN:
    // RESULT_OK = consent granted, иначе → onConsentDenied.
    val consentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            vpnVm.onConsentGranted()
        } else {
            vpnVm.onConsentDenied()
        }
    }

    // Collect consent request intents emitted by VpnViewModel. Each emission
    // launches the system dialog from the foreground Activity context.
    LaunchedEffect(vpnVm) {
        // The collection lasts as long as this effect. Each intent opens consentLauncher, whose
        // callback above reports the answer back to vpnVm.
        vpnVm.consentRequests.collect { intent ->
            consentLauncher.launch(intent)
        }
    }

    // Pass the kill-switch setting to VpnViewModel whenever it changes.
    // Split-routing and excluded-app count feed the home screen.
    val settingsState by settingsVm.state.collectAsStateWithLifecycle()
    // This is an empty set until DataStore emits, so the home screen can briefly show zero
    // excluded apps.
    val excludedApps by prefs.excludedApps.collectAsStateWithLifecycle(initialValue = emptySet())
    // Keyed on the stored value, so this runs once DataStore emits and again on every change of the
    // kill-switch setting; settingsState's default before then would be written over a stored true.
    val killSwitch by prefs.killSwitchEnabled.collectAsStateWithLifecycle(initialValue = null)
    LaunchedEffect(killSwitch) {
        killSwitch?.let { vpnVm.setKillSwitch(it) }
    }

    // autoconnect contract: при открытии приложения с autoconnectEnabled=true и сохранённым
    // deviceUuid (peer уже создан) — если статус Disconnected, вызываем toggleVpn().
    var autoconnectAttempted by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (autoconnectAttempted) return@LaunchedEffect
        autoconnectAttempted = true
        val ac = prefs.autoconnectEnabled.first()
        val deviceUuid = VpnPrefs.getDeviceUuid(context)
        if (ac && deviceUuid != null) {
            // Дать VpnViewModel время на инициализацию (~300ms)
            delay(300L)
            // The status is read once, after the delay. If it is anything other than Disconnected,
            // for example because a tile auto-connect has already begun connecting, no toggle is
            // made.
            val currentStatus = vpnVm.state.value.status
            Log.i(TAG, "Autoconnect check: enabled=true, deviceUuid present, currentStatus=$currentStatus")
            if (currentStatus == VpnStatus.Disconnected) {
                Log.i(TAG, "Autoconnect on open: status=Disconnected, calling toggleVpn(source=Autoconnect:appOpen)")
                vpnVm.toggleVpn("Autoconnect:appOpen")
            } else {
                Log.i(TAG, "Autoconnect on open: skipped, status=$currentStatus")
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(JalrorenColors.Background)
    ) {
        // Контентная область — занимает всё доступное пространство
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the selected tab's screen is composed. The view models of the other tabs
            // persist at activity scope, so their state is kept.
            when (currentTab) {
                HomeTab.Vpn -> HomeScreen(
                    vm = vpnVm,
                    onOpenNotifications = {},
                    splitRoutingEnabled = settingsState.splitRouting,
                    excludedAppsCount = excludedApps.size
                )
                HomeTab.Exclusions -> ExclusionsScreen(
                    viewModel = exclusionsVm,
                    splitRoutingEnabled = settingsState.splitRouting
                )
                // The activity context from LocalContext is handed over for starting the link.
                HomeTab.Account -> AccountScreen(vm = accountVm, onOpenTelegramBot = { openTelegramBot(context) })
                HomeTab.More -> SettingsScreen(viewModel = settingsVm)
            }
        }

        // Нижняя навигация
        BottomNav(
            selected = currentTab,
            onSelect = { currentTab = it }
        )
    }

    // Update dialog: dismissing records this version as skipped;
    // installing starts the download and shows its progress.
    val pendingInfo = pendingUpdate.value
    // Both buttons clear pendingUpdate first, so the dialog closes at once, and the update check
    // does not run again to reopen it while MainNavigator stays composed. Dismissing stores the
    // code, so the next check hides this same version.
    if (pendingInfo != null) {
        UpdateDialog(
            info = pendingInfo,
            onDismiss = {
                pendingUpdate.value = null
                scope.launch { prefs.setSkippedVersionCode(pendingInfo.code) }
            },
            onInstall = {
                pendingUpdate.value = null
                downloadProgress.value = 0L to pendingInfo.size.coerceAtLeast(1L)
                scope.launch {
                    // Just before this call, progress was set to zero out of the expected size,
                    // floored at 1, so the dialog appears before the first byte arrives.
                    // installUpdate sets progress back to null when it finishes or throws, and
                    // that removes the dialog.
                    installUpdate(context, pendingInfo, downloadProgress)
                }
            },
        )
    }

    // Progress dialog during the download; it cannot be dismissed.
    val progress = downloadProgress.value
    if (progress != null) {
        val (down, total) = progress
        // Example: 5,242,880 of 10,485,760 bytes gives 50. A total of 0 gives 0 rather than
        // dividing by zero, and a done count above the total is held at 100.
        val pct = if (total > 0) (down * 100 / total).toInt().coerceIn(0, 100) else 0
        // The empty onDismissRequest and the empty confirmButton keep the dialog open until
        // downloadProgress returns to null.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Скачиваем обновление") },
            text = {
                Column {
                    LinearProgressIndicator(
                        progress = { pct / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Integer division truncates the megabytes, so 1,572,864 bytes shows as 1.
                    Text("${(down / 1024 / 1024).toInt()} / ${(total / 1024 / 1024).toInt()} МБ ($pct%)")
                }
            },
        )
    }
}

private fun openTelegramBot(context: Context) {
    // Wrapped in runCatching so a missing handler for the link doesn't crash the app.
    val url = "https://bot.example/support"
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an activity.
        // Any exception is dropped, so nothing is shown to the user when the link cannot be
        // opened.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
    }
}
