package com.jalroren.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalroren.vpn.R
import com.jalroren.vpn.data.AppInfo
import com.jalroren.vpn.ui.theme.JalrorenColors
import com.jalroren.vpn.viewmodel.ExclusionsViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Exclusions tab: server policy, Russian-apps scan, excluded domains and the installed apps with
 * their per-app switch. Everything is stored at once and applies on the next connect.
 */
@Composable
fun ExclusionsScreen(viewModel: ExclusionsViewModel, splitRoutingEnabled: Boolean) {
    val apps by viewModel.apps.collectAsStateWithLifecycle()
    val showSystem by viewModel.showSystemApps.collectAsStateWithLifecycle()
    val domains by viewModel.domains.collectAsStateWithLifecycle()
    val policy by viewModel.serverPolicy.collectAsStateWithLifecycle()
    val policyEnabled by viewModel.serverPolicyEnabled.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshingPolicy.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var newDomain by remember { mutableStateOf("") }
    // Null while no scan result is shown.
    var scanResult by remember { mutableStateOf<List<AppInfo>?>(null) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(JalrorenColors.Background)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.exclusions_title), color = JalrorenColors.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.exclusions_changes_applied_hint), color = JalrorenColors.WhiteA50, fontSize = 12.sp)
            // Exclusions are only honoured by the tunnel while split routing is on.
            if (!splitRoutingEnabled) {
                Spacer(Modifier.height(4.dp))
                Text("Сплит-роутинг выключен: исключения работают только при его включении", color = JalrorenColors.Amber, fontSize = 12.sp)
            }
        }
        item {
            SectionCard {
                Row(
                    Modifier.toggleable(policyEnabled, onValueChange = viewModel::setServerPolicyEnabled),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Серверная политика" + (policy?.let { " v${it.policyVersion}" } ?: ""),
                        color = JalrorenColors.TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    AmberSwitch(policyEnabled, null)
                }
                val p = policy
                if (p == null) {
                    Text("Политика ещё не получена", color = JalrorenColors.WhiteA60, fontSize = 13.sp)
                } else {
                    Text("Подсети: ${p.bypassSubnets.joinToString().ifEmpty { "—" }}", color = JalrorenColors.WhiteA60, fontSize = 13.sp)
                    Text("Домены: ${p.bypassDomains.joinToString().ifEmpty { "—" }}", color = JalrorenColors.WhiteA60, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = viewModel::refreshServerPolicy, enabled = !refreshing) {
                    if (refreshing) CircularProgressIndicator(Modifier.size(16.dp), color = JalrorenColors.Amber, strokeWidth = 2.dp)
                    else Text("Обновить политику", color = JalrorenColors.Amber)
                }
            }
        }
        item {
            Button(
                onClick = {
                    scope.launch {
                        scanResult = withContext(Dispatchers.IO) { viewModel.scanInstalledRussianAppsWithLabels() }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = JalrorenColors.Amber, contentColor = JalrorenColors.Background),
            ) {
                Text("Найти российские приложения", fontWeight = FontWeight.Bold)
            }
        }
        item {
            SectionCard {
                Text(stringResource(R.string.exclusions_domains), color = JalrorenColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newDomain,
                        onValueChange = { newDomain = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("example.ru", color = JalrorenColors.WhiteA40) },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = JalrorenColors.TextPrimary,
                            unfocusedTextColor = JalrorenColors.TextPrimary,
                            focusedBorderColor = JalrorenColors.Amber,
                            unfocusedBorderColor = JalrorenColors.Border,
                        ),
                    )
                    TextButton(onClick = {
                        viewModel.addDomain(newDomain)
                        newDomain = ""
                    }) { Text("Добавить", color = JalrorenColors.Amber) }
                }
                domains.sorted().forEach { domain ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(domain, color = JalrorenColors.TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        IconButton(onClick = { viewModel.removeDomain(domain) }) {
                            Icon(Icons.Filled.Close, contentDescription = "Удалить $domain", tint = JalrorenColors.WhiteA60)
                        }
                    }
                }
                TextButton(onClick = viewModel::syncDomainsToServer) {
                    Text("Отправить на сервер", color = JalrorenColors.Amber)
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.exclusions_apps), color = JalrorenColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Row(
                    Modifier.toggleable(showSystem, onValueChange = viewModel::setShowSystemApps),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Системные", color = JalrorenColors.WhiteA60, fontSize = 12.sp)
                    Spacer(Modifier.width(8.dp))
                    AmberSwitch(showSystem, null)
                }
            }
        }
        items(apps, key = { it.packageName }) { app ->
            Row(
                Modifier.toggleable(app.isExcluded, onValueChange = { viewModel.toggleApp(app.packageName) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(app.label, color = JalrorenColors.TextPrimary, fontSize = 14.sp)
                    Text(app.packageName, color = JalrorenColors.WhiteA40, fontSize = 11.sp)
                }
                AmberSwitch(app.isExcluded, null)
            }
        }
        item { Spacer(Modifier.height(16.dp)) }
    }

    scanResult?.let { found ->
        AlertDialog(
            onDismissRequest = { scanResult = null },
            confirmButton = {
                // Nothing to add when the scan found nothing; the button only closes then.
                TextButton(onClick = {
                    viewModel.applyExclusions(found.map { it.packageName })
                    scanResult = null
                }) { Text(if (found.isEmpty()) "OK" else "Добавить все", fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                if (found.isNotEmpty()) TextButton(onClick = { scanResult = null }) { Text("Отмена") }
            },
            title = { Text("Найдено ${found.size} российских приложений", color = JalrorenColors.TextPrimary) },
            text = { Text(found.joinToString { it.label }, color = JalrorenColors.WhiteA60, fontSize = 14.sp) },
            containerColor = JalrorenColors.Surface,
        )
    }
}

@Composable
internal fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(JalrorenColors.Surface)
            .border(1.dp, JalrorenColors.Border, RoundedCornerShape(20.dp))
            .padding(16.dp),
        content = content,
    )
}

@Composable
internal fun AmberSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = JalrorenColors.Background,
            checkedTrackColor = JalrorenColors.Amber,
            uncheckedThumbColor = JalrorenColors.WhiteA60,
            uncheckedTrackColor = JalrorenColors.SurfaceLight,
        ),
    )
}
