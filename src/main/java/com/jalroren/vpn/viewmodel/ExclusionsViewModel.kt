/*
 * Backs a screen for excluding apps and domains. It merges the installed apps read from
 * PackageManager with the stored excluded package names and a show-system toggle into one app
 * list. Excluded domains, the server policy and its enabled flag are exposed as eagerly started
 * state flows. Changes that are saved go through PreferencesRepository in viewModelScope
 * coroutines, and the exposed flows show them once the repository's flows emit. Domain edits are
 * posted to the server after a one-second quiet period, and a manual push and a policy refetch are
 * also offered.
 */
package com.jalroren.vpn.viewmodel

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalroren.vpn.data.AppInfo
import com.jalroren.vpn.data.PolicyBundle
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.RussianAppsRegistry
import com.jalroren.vpn.service.PolicyClient
import com.jalroren.vpn.service.VpnPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExclusionsViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesRepository(application)

    /**
     * Raw installed apps without exclusion flags; this stays empty until loadApps finishes, and
     * also if the lookup throws.
     */
    private val _installed = MutableStateFlow<List<AppInfo>>(emptyList())

    /**
     * Показывать ли системные (pre-installed) приложения. По умолчанию false.
     */
    private val _showSystemApps = MutableStateFlow(false)
    val showSystemApps: StateFlow<Boolean> = _showSystemApps.asStateFlow()

    /**
     * Recomputed whenever any of the three sources emits. With showSystem false, entries with
     * isSystem are dropped. Every kept entry gets isExcluded from set membership, so a package in
     * excluded yields true whatever its stored flag was. The Eagerly start keeps apps.value
     * current for toggleApp even when no UI collects it.
     */
    val apps: StateFlow<List<AppInfo>> =
        combine(_installed, prefs.excludedApps, _showSystemApps) { list, excluded, showSystem ->
            list.asSequence()
                .filter { showSystem || !it.isSystem }
                .map { it.copy(isExcluded = it.packageName in excluded) }
                .toList()
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The Eagerly start lets syncDomainsToServer read domains.value without any collector.
     */
    val domains: StateFlow<Set<String>> =
        prefs.excludedDomains.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Серверная политика из prefs; null, пока её нет. */
    val serverPolicy: StateFlow<PolicyBundle?> =
        prefs.serverPolicy.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Reads true until the repository first emits.
     */
    val serverPolicyEnabled: StateFlow<Boolean> =
        prefs.serverPolicyEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Флаг идущего обновления политики: пока true, повторный refresh — no-op. */
    private val _refreshingPolicy = MutableStateFlow(false)
    val refreshingPolicy: StateFlow<Boolean> = _refreshingPolicy.asStateFlow()

    init {
        loadApps()
        observeDomainsAndSync()
    }

    /**
     * Через 1 секунду после последнего изменения доменов пушим итоговый список на сервер.
     * Начальное значение пропускается.
     */
    private fun observeDomainsAndSync() {
        viewModelScope.launch {
            // drop(1) skips the value already stored at startup, so opening the screen posts
            // nothing. With debounce, adding three domains within one second posts only the final
            // set. distinctUntilChanged then skips a settled set equal to the previous settled
            // one.
            prefs.excludedDomains
                .drop(1)
                .debounce(1000)
                .distinctUntilChanged()
                .collect { current ->
                    val uuid = VpnPrefs.getDeviceUuid(getApplication<Application>()) ?: return@collect
                    val appCtx = getApplication<Application>().applicationContext
                    withContext(Dispatchers.IO) {
                        PolicyClient.postUserDomains(uuid, current, appCtx)
                    }
                }
        }
    }

    /** Принудительный push исключений на сервер. */
    fun syncDomainsToServer() {
        viewModelScope.launch {
            val uuid = VpnPrefs.getDeviceUuid(getApplication<Application>()) ?: return@launch
            // Reads the current domains value, which may not yet include an addDomain or
            // removeDomain whose coroutine has not persisted.
            val snapshot = domains.value
            val appCtx = getApplication<Application>().applicationContext
            withContext(Dispatchers.IO) {
                PolicyClient.postUserDomains(uuid, snapshot, appCtx)
            }
        }
    }

    private fun loadApps() {
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                try {
                    val pm = getApplication<Application>().packageManager
                    // The app's own package is filtered out so it never appears in its own
                    // exclusion list.
                    pm.getInstalledApplications(0)
                        .asSequence()
                        .filter { it.packageName != getApplication<Application>().packageName }
                        .map {
                            // An app counts as system only if it is preinstalled and has not been
                            // updated; a preinstalled app that received an update has
                            // FLAG_UPDATED_SYSTEM_APP set and is listed as a regular app.
                            val isSystem = (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                                (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                            AppInfo(
                                packageName = it.packageName,
                                label = pm.getApplicationLabel(it).toString(),
                                isSystem = isSystem
                            )
                        }
                        .sortedBy { it.label.lowercase() }
                        .toList()
                } catch (t: Throwable) {
                    // Ошибка при получении списка — не падаем, отдаём пустой список.
                    emptyList()
                }
            }
            // This runs after withContext returns, on viewModelScope's main dispatcher rather than
            // the IO thread.
            _installed.value = loaded
        }
    }

    fun setShowSystemApps(show: Boolean) {
        _showSystemApps.value = show
    }

    fun toggleApp(packageName: String) {
        // Текущее состояние берём из уже собранного `apps`, а не перечитываем prefs.
        val current = apps.value.firstOrNull { it.packageName == packageName }?.isExcluded ?: false
        viewModelScope.launch { prefs.toggleAppExclusion(packageName, !current) }
    }

    fun addDomain(domain: String) {
        viewModelScope.launch { prefs.addDomain(domain) }
    }

    fun removeDomain(domain: String) {
        viewModelScope.launch { prefs.removeDomain(domain) }
    }

    /** Массово пометить пакеты как исключённые. */
    fun applyExclusions(packages: Collection<String>) {
        viewModelScope.launch { prefs.addExcludedApps(packages) }
    }

    /** Синхронно вернуть пакеты из RU-реестра, установленные на устройстве. */
    fun scanInstalledRussianApps(): List<String> {
        // The registry's PackageManager queries run on the caller's thread, not on Dispatchers.IO.
        val pm = getApplication<Application>().packageManager
        return RussianAppsRegistry.installedRussianApps(pm)
    }

    /** Читаемые названия установленных ru-приложений, не больше limit. */
    fun russianAppLabels(limit: Int = 5): List<String> {
        val pm = getApplication<Application>().packageManager
        return RussianAppsRegistry.installedRussianAppLabels(pm, limit)
    }

    /** Включить или выключить использование серверной политики. */
    fun setServerPolicyEnabled(enabled: Boolean) {
        viewModelScope.launch { prefs.setServerPolicyEnabled(enabled) }
    }

    /**
     * Принудительный refetch серверной политики.
     *
     * Повторный вызов, пока обновление уже идёт, — no-op: флаг `_refreshingPolicy`
     * проверяется и выставляется синхронно, до запуска корутины.
     */
    fun refreshServerPolicy() {
        if (_refreshingPolicy.value) return
        _refreshingPolicy.value = true
        viewModelScope.launch {
            // Unlike the domain pushes, a missing UUID does not stop this fetch; the value is
            // passed to fetch as it is.
            val uuid = VpnPrefs.getDeviceUuid(getApplication<Application>())
            val appCtx = getApplication<Application>().applicationContext
            val fresh = withContext(Dispatchers.IO) {
                PolicyClient.fetch(uuid, appCtx)
            }
            // A null result leaves the stored policy unchanged. The flag is cleared whether or not
            // a policy came back, so refresh can be called again.
            if (fresh != null) prefs.setServerPolicy(fresh)
            _refreshingPolicy.value = false
        }
    }

    /**
     * Установленные ru-приложения с читаемыми названиями.
     * RussianAppsRegistry.installedRussianApps возвращает только packageName'ы, label
     * берём через PackageManager; если не удалось — используем сам packageName.
     */
    fun scanInstalledRussianAppsWithLabels(): List<AppInfo> {
        val pm = getApplication<Application>().packageManager
        val pkgs = RussianAppsRegistry.installedRussianApps(pm)
        return pkgs.map { pkgName ->
            val label = try {
                // If a package is removed between the registry scan and this lookup,
                // getApplicationInfo throws and the entry falls back to its package name. Only
                // packageName and label are set; the other AppInfo fields keep their declared
                // defaults.
                pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0)).toString()
            } catch (t: Throwable) {
                pkgName
            }
            AppInfo(packageName = pkgName, label = label)
        }
    }
}
