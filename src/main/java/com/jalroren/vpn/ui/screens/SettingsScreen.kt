/*
 * Renders the settings tab as one scrolling column of three cards. The cards hold the connection
 * switches, the logging, diagnostics and re-activation switches and actions, and the update
 * controls with the build version. Switch values come from the view model's state and from
 * PreferencesRepository flows, collected with lifecycle awareness. Each long action sets its own
 * remembered busy flag, launches a suspend helper on the composition's scope and hands that helper
 * the flag, so the helper decides when the button is enabled again. A check that finds an update
 * fills foundUpdate, which brings up UpdateDialog below the column.
 */
package com.jalroren.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.jalroren.vpn.BuildConfig
import com.jalroren.vpn.JalrorenApp
import com.jalroren.vpn.R
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.UpdateInfo
import com.jalroren.vpn.data.UpdateInstaller
import com.jalroren.vpn.ui.theme.JalrorenColors
import com.jalroren.vpn.viewmodel.AccountViewModel
import com.jalroren.vpn.viewmodel.SettingsViewModel

import java.io.File

import kotlinx.coroutines.launch

/**
 * «Ещё» tab: the connection and app switches, logging and diagnostics, re-activation, updates and
 * the app version.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository object is rebuilt only when the context changes, not on every recomposition.
    val prefs = remember(context) { PreferencesRepository(context) }
    // The same activity-held instance the account tab uses.
    val accountVm: AccountViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Until the first value arrives, the logging switch shows off and no pending-update row is
    // drawn.
    val persistentLogging by prefs.persistentLoggingEnabled.collectAsStateWithLifecycle(initialValue = false)
    val pendingUpdate by prefs.pendingUpdate.collectAsStateWithLifecycle(initialValue = null)
    // Read once, on first composition; it falls back to 0 when the application is not a
    // JalrorenApp or has no log capture. After that only applyPersistentLogging, which gets the
    // holder, can change it.
    val logFileSize = remember {
        mutableStateOf((context.applicationContext as? JalrorenApp)?.logCapture?.fileSize() ?: 0L)
    }
    // Each busy flag is set true here before its coroutine starts, and the launched helper
    // receives the holder to reset it.
    val uploading = remember { mutableStateOf(false) }
    val reactivating = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    // Non-null brings up the update dialog; checkForUpdate gets the holder to fill it.
    val foundUpdate = remember { mutableStateOf<UpdateInfo?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(JalrorenColors.Background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text(stringResource(R.string.settings_title), color = JalrorenColors.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        SectionCard {
            Text(stringResource(R.string.settings_section_connection), color = JalrorenColors.Amber, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Each Setter wraps the view model and serves as the row's (Boolean) -> Unit callback.
            SwitchRow(stringResource(R.string.setting_split_routing), stringResource(R.string.setting_split_routing_desc), state.splitRouting, SplitRoutingSetter(viewModel))
            SwitchRow(stringResource(R.string.setting_kill_switch), stringResource(R.string.setting_kill_switch_desc), state.killSwitch, KillSwitchSetter(viewModel))
            SwitchRow(stringResource(R.string.setting_auto_connect), stringResource(R.string.setting_auto_connect_desc), state.autoConnect, AutoConnectSetter(viewModel))
        }
        Spacer(Modifier.height(12.dp))
        SectionCard {
            SwitchRow("Бета-канал", "Получать тестовые версии раньше других", state.betaChannel, BetaChannelSetter(viewModel))
            SwitchRow("Автоотправка диагностики", "Отправлять хвост лога при сбоях", state.autoUploadDiagnostics, AutoUploadDiagnosticsSetter(viewModel))
            // Integer division rounds down, so 1,536 bytes shows as 1 КБ and anything under 1,024
            // bytes as 0. The switch shows the stored preference, so a tap is only visible once
            // that value changes.
            SwitchRow("Запись логов в файл", "Размер лога: ${logFileSize.value / 1024} КБ", persistentLogging) { enabled ->
                scope.launch { applyPersistentLogging(prefs, enabled, context, logFileSize) }
            }
            // Setting the flag before launching disables the button at once, so a second tap
            // cannot start a second upload while one runs.
            ActionButton("Отправить логи", uploading.value) {
                uploading.value = true
                scope.launch { uploadLogs(context, uploading) }
            }
            ActionButton("Переактивировать аккаунт", reactivating.value) {
                reactivating.value = true
                scope.launch { reactivateAccount(context, accountVm, reactivating) }
            }
        }
        Spacer(Modifier.height(12.dp))
        SectionCard {
            // Drawn only while a downloaded update is on record.
            pendingUpdate?.let { pending ->
                Text("Скачано обновление ${pending.versionName} (${pending.versionCode})", color = JalrorenColors.TextPrimary, fontSize = 14.sp)
                Row {
                    TextButton(onClick = {
                        val apk = File(pending.apkPath)
                        // A file removed behind the app's back leaves a record that can never
                        // install, so it is cleared.
                        if (apk.exists()) UpdateInstaller.installApk(context, apk)
                        else scope.launch { clearPendingUpdate(prefs, context) }
                    }) { Text("Установить", color = JalrorenColors.Amber) }
                    // Deletion takes the whole pending record, not just its path.
                    TextButton(onClick = { scope.launch { deletePendingUpdate(prefs, context, pending) } }) {
                        Text("Удалить", color = JalrorenColors.WhiteA60)
                    }
                }
            }
            ActionButton("Проверить обновления", checking.value) {
                checking.value = true
                scope.launch { checkForUpdate(prefs, context, foundUpdate, checking) }
            }
            Text("Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = JalrorenColors.WhiteA40, fontSize = 12.sp)
        }
    }

    // Placed outside the Column so the dialog is not part of the scrolled content. Both buttons
    // clear foundUpdate first, which closes the dialog before any install work starts.
    foundUpdate.value?.let { info ->
        UpdateDialog(
            info = info,
            onDismiss = { foundUpdate.value = null },
            onInstall = {
                foundUpdate.value = null
                scope.launch { installUpdate(context, info) }
            },
        )
    }
}

@Composable
private fun SwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so a tap on the title works as well as one on the switch.
    Row(
        Modifier.toggleable(checked, onValueChange = onCheckedChange).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes the width the switch leaves, which keeps the switch at the row's end
        // however long the text is.
        Column(Modifier.weight(1f)) {
            Text(title, color = JalrorenColors.TextPrimary, fontSize = 15.sp)
            Text(description, color = JalrorenColors.WhiteA50, fontSize = 12.sp)
        }
        // The switch gets null instead of a callback, so in this code onCheckedChange is wired
        // only to the row's toggleable.
        AmberSwitch(checked, null)
    }
}

/**
 * While busy, the button is disabled and shows a 16 dp spinner in place of its label, so its size
 * stays close to the same.
 */
@Composable
private fun ActionButton(label: String, busy: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = !busy) {
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = JalrorenColors.Amber, strokeWidth = 2.dp)
        else Text(label, color = JalrorenColors.Amber)
    }
}
