package com.jalroren.vpn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** TTL for networks marked bad (30 minutes). */
const val BAD_NETWORK_TTL_MS = 30 * 60_000L

/**
 * Renaming this file name would orphan all previously stored preferences. The delegate sits at top
 * level so the process holds one DataStore for the file; DataStore fails at runtime if two active
 * instances open the same file.
 */
private val Context.jalrorenPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "jalroren_prefs")

/**
 * Тонкая обёртка над Preferences DataStore. Хранит списки исключённых приложений,
 * исключённых доменов и пользовательские настройки.
 */
class PreferencesRepository(context: Context) {

    private val appContext = context.applicationContext

    // The getter resolves to that same delegate on every access, so all reads and edits here go
    // through one store.
    private val store: DataStore<Preferences>
        get() = appContext.jalrorenPrefsDataStore

    /** Поток сохранённой конфигурации WireGuard. */
    val wgConfig: Flow<WgConfig?> =
        store.data.map { prefs -> WgConfig.fromJson(prefs[KEY_WG_CONFIG]) }

    suspend fun setWgConfig(config: WgConfig?) {
        // A null config removes the key, so wgConfig then emits whatever WgConfig.fromJson returns
        // for null.
        store.edit { prefs ->
            if (config == null) prefs.remove(KEY_WG_CONFIG)
            else prefs[KEY_WG_CONFIG] = config.toJson()
        }
    }

    /** Поток отложенного обновления. */
    val pendingUpdate: Flow<PendingUpdate?> =
        store.data.map { prefs ->
            PendingUpdate.fromJson(prefs[KEY_PENDING_UPDATE])
        }

    suspend fun setPendingUpdate(update: PendingUpdate?) {
        // A null update removes the key, so pendingUpdate then emits whatever
        // PendingUpdate.fromJson returns for null.
        store.edit { prefs ->
            if (update == null) prefs.remove(KEY_PENDING_UPDATE)
            else prefs[KEY_PENDING_UPDATE] = update.toJson()
        }
    }

    // Сети со статусом BadNetwork по fingerprint'у, каждая строкой "markEpochMs,attempts";
    // при ошибке парсинга отдаётся пустая map.
    val badNetworks: Flow<Map<String, BadNetworkRecord>> =
        store.data.map { prefs ->
            val raw = prefs[KEY_BAD_NETWORKS] ?: return@map emptyMap()
            // Stored JSON that fails to parse makes the flow emit an empty map instead of ending
            // with an error. An entry that is not "mark,attempts" is skipped.
            runCatching {
                val obj = JSONObject(raw)
                obj.keys().asSequence().mapNotNull { parseBadNetwork(obj, it) }.toMap()
            }.getOrElse { emptyMap() }
        }

    suspend fun setBadNetwork(fingerprint: String, record: BadNetworkRecord) {
        // The read, merge and write all happen inside one edit. Concurrent calls are applied one
        // after another, so no update is lost.
        store.edit { prefs -> setBadNetwork(prefs, fingerprint, record) }
    }

    suspend fun clearBadNetwork(fingerprint: String) {
        store.edit { prefs -> clearBadNetwork(prefs, fingerprint) }
    }

    suspend fun clearAllBadNetworks() {
        // Removing the key makes badNetworks emit an empty map.
        store.edit { prefs -> clearAllBadNetworks(prefs) }
    }

    /** Кэшированный PolicyBundle. */
    val serverPolicy: Flow<PolicyBundle?> =
        store.data.map { prefs -> prefs[KEY_SERVER_POLICY]?.let { PolicyBundle.fromJson(it) } }

    /** Быстрое чтение boolean-зеркала. */
    val serverPolicyEnabled: Flow<Boolean> = store.data.map { prefs ->
        prefs[KEY_SERVER_POLICY_ENABLED] ?: true
    }

    /**
     * Полный refresh кэша. `null` сбрасывает ключи. Boolean-зеркало
     * [serverPolicyEnabled] обновляется вместе с JSON-снапшотом.
     */
    suspend fun setServerPolicy(value: PolicyBundle?) {
        store.edit { prefs ->
            if (value == null) {
                prefs.remove(KEY_SERVER_POLICY)
                // With the mirror removed, serverPolicyEnabled falls back to true, the same as
                // before any bundle was stored.
                prefs.remove(KEY_SERVER_POLICY_ENABLED)
            } else {
                prefs[KEY_SERVER_POLICY] = value.toJson()
                // The snapshot and its mirror are written in one edit, so readers never see a new
                // JSON with an old flag.
                prefs[KEY_SERVER_POLICY_ENABLED] = value.builtin_shadowing_enabled
            }
        }
    }

    /** Обновляет только boolean-зеркало. */
    suspend fun setServerPolicyEnabled(value: Boolean) {
        // This changes only the mirror, so it can differ from the flag inside the cached JSON
        // until the next setServerPolicy.
        store.edit { it[KEY_SERVER_POLICY_ENABLED] = value }
    }

    val batteryOptRequested: Flow<Boolean> =
        store.data.map { it[KEY_BATTERY_OPT_REQUESTED] ?: false }

    suspend fun setBatteryOptRequested(value: Boolean) {
        store.edit { it[KEY_BATTERY_OPT_REQUESTED] = value }
    }

    /** Переключатель постоянного логирования. Default = false (OFF). */
    val persistentLoggingEnabled: Flow<Boolean> =
        store.data.map { it[KEY_PERSISTENT_LOGGING] ?: false }

    suspend fun setPersistentLogging(value: Boolean) {
        store.edit { it[KEY_PERSISTENT_LOGGING] = value }
    }

    /** Флаг миграции keepalive-лестницы v1.4.0. */
    val keepaliveLadderMigratedV140: Flow<Boolean> =
        store.data.map { it[KEY_KEEPALIVE_LADDER_MIGRATED_V140] ?: false }

    suspend fun setKeepaliveLadderMigratedV140(value: Boolean) {
        store.edit { it[KEY_KEEPALIVE_LADDER_MIGRATED_V140] = value }
    }

    val autoUploadEnabled: Flow<Boolean> =
        store.data.map { it[KEY_AUTO_UPLOAD_ENABLED] ?: false }

    suspend fun setAutoUploadEnabled(value: Boolean) {
        store.edit { it[KEY_AUTO_UPLOAD_ENABLED] = value }
    }

    /** JSON-сериализованный Map<String, Int>. */
    val keepaliveOverrides: Flow<Map<String, Int>> =
        store.data.map { prefs ->
            val raw = prefs[KEY_KEEPALIVE_OVERRIDES] ?: return@map emptyMap()
            // Corrupt override JSON gives an empty map, the same as when nothing is stored.
            runCatching { parseKeepaliveOverrides(raw) }.getOrElse { emptyMap() }
        }

    val excludedApps: Flow<Set<String>> = store.data.map { prefs ->
        prefs[KEY_EXCLUDED_APPS] ?: emptySet()
    }

    // The default domains apply only while the key is absent. An explicitly stored empty set stays
    // empty.
    val excludedDomains: Flow<Set<String>> = store.data.map { prefs ->
        prefs[KEY_EXCLUDED_DOMAINS] ?: DEFAULT_DOMAINS
    }

    suspend fun setExcludedApps(apps: Set<String>) {
        store.edit { it[KEY_EXCLUDED_APPS] = apps }
    }

    suspend fun toggleAppExclusion(pkg: String, excluded: Boolean) {
        store.edit { prefs ->
            val current = prefs[KEY_EXCLUDED_APPS] ?: emptySet()
            // Adding a package that is already present, or removing one that is absent, leaves the
            // set unchanged.
            prefs[KEY_EXCLUDED_APPS] = if (excluded) current + pkg else current - pkg
        }
    }

    // Массовое добавление приложений в исключения.
    suspend fun addExcludedApps(pkgs: Collection<String>) {
        // An empty collection returns early and skips a disk write.
        if (pkgs.isEmpty()) return
        store.edit { prefs ->
            val current = prefs[KEY_EXCLUDED_APPS] ?: emptySet()
            prefs[KEY_EXCLUDED_APPS] = current + pkgs
        }
    }

    suspend fun setExcludedDomains(domains: Set<String>) {
        store.edit { it[KEY_EXCLUDED_DOMAINS] = domains }
    }

    suspend fun addDomain(domain: String) {
        // Input is normalized before storing, so "  Example.COM " becomes "example.com". Input
        // that is blank after trimming is ignored.
        val d = domain.trim().lowercase()
        if (d.isEmpty()) return
        store.edit { prefs ->
            val current = prefs[KEY_EXCLUDED_DOMAINS] ?: DEFAULT_DOMAINS
            prefs[KEY_EXCLUDED_DOMAINS] = current + d
        }
    }

    suspend fun removeDomain(domain: String) {
        store.edit { prefs ->
            val current = prefs[KEY_EXCLUDED_DOMAINS] ?: DEFAULT_DOMAINS
            // If the key was never written, this stores the defaults minus the given domain.
            prefs[KEY_EXCLUDED_DOMAINS] = current - domain
        }
    }

    // Split routing is the only switch here that is on when the key is absent.
    val splitRoutingEnabled: Flow<Boolean> = store.data.map { it[KEY_SPLIT_ROUTING] ?: true }
    suspend fun setSplitRouting(enabled: Boolean) { store.edit { it[KEY_SPLIT_ROUTING] = enabled } }

    val killSwitchEnabled: Flow<Boolean> = store.data.map { it[KEY_KILL_SWITCH] ?: false }
    suspend fun setKillSwitch(enabled: Boolean) { store.edit { it[KEY_KILL_SWITCH] = enabled } }

    val autoconnectEnabled: Flow<Boolean> = store.data.map { it[KEY_AUTOCONNECT] ?: false }
    suspend fun setAutoconnect(enabled: Boolean) { store.edit { it[KEY_AUTOCONNECT] = enabled } }

    val onboardingDone: Flow<Boolean> = store.data.map { it[KEY_ONBOARDING_DONE] ?: false }
    suspend fun setOnboardingDone(done: Boolean) { store.edit { it[KEY_ONBOARDING_DONE] = done } }

    /** Beta-канал обновлений. По умолчанию off (stable). */
    val betaChannelEnabled: Flow<Boolean> =
        store.data.map { it[KEY_BETA_CHANNEL] ?: false }
    suspend fun setBetaChannel(enabled: Boolean) {
        store.edit { it[KEY_BETA_CHANNEL] = enabled }
    }

    /** versionCode версии, от которой пользователь отказался через «Пропустить версию». */
    val skippedVersionCode: Flow<Int?> =
        store.data.map { it[KEY_SKIPPED_VERSION_CODE] }
    suspend fun setSkippedVersionCode(code: Int) {
        store.edit { it[KEY_SKIPPED_VERSION_CODE] = code }
    }

    /** Override интервала keepalive для fingerprint'а. */
    suspend fun setKeepaliveOverride(fingerprint: String, value: Int) {
        store.edit { prefs ->
            val current = prefs[KEY_KEEPALIVE_OVERRIDES]
                ?.let { runCatching { parseKeepaliveOverrides(it) }.getOrElse { emptyMap() } }
                ?: emptyMap()
            // A fingerprint that already has an override gets the new value.
            val updated = current + (fingerprint to value)
            prefs[KEY_KEEPALIVE_OVERRIDES] = serializeKeepaliveOverrides(updated)
        }
    }

    // Блокирующая запись исключений и флага онбординга одной транзакцией.
    fun applyOnboardingBlocking(excluded: Collection<String>, done: Boolean = true) {
        // runBlocking blocks the calling thread until the edit is committed to disk.
        runBlocking {
            store.edit { prefs ->
                val current = prefs[KEY_EXCLUDED_APPS] ?: emptySet()
                // The exclusions and the onboarding flag land in one transaction: either both are
                // saved or neither is.
                prefs[KEY_EXCLUDED_APPS] = current + excluded
                prefs[KEY_ONBOARDING_DONE] = done
            }
        }
    }

    companion object {
        internal val KEY_EXCLUDED_APPS = stringSetPreferencesKey("exclusions_apps")
        internal val KEY_EXCLUDED_DOMAINS = stringSetPreferencesKey("exclusions_domains")
        internal val KEY_SPLIT_ROUTING = booleanPreferencesKey("settings_split_routing")
        internal val KEY_KILL_SWITCH = booleanPreferencesKey("settings_kill_switch")
        internal val KEY_AUTOCONNECT = booleanPreferencesKey("settings_autoconnect")
        internal val KEY_ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        // Beta-канал обновлений; по умолчанию off (stable).
        internal val KEY_BETA_CHANNEL = booleanPreferencesKey("settings_beta_channel")
        // versionCode версии, пропущенной через «Пропустить версию».
        internal val KEY_SKIPPED_VERSION_CODE = intPreferencesKey("settings_skipped_version_code")

        // Override'ы интервала keepalive per-fingerprint.
        // Хранится одним JSON-сериализованным Map<String, Int>.
        internal val KEY_KEEPALIVE_OVERRIDES = stringPreferencesKey("keepalive_overrides_json")

        // Кэш последнего сохранённого PolicyBundle в JSON.
        internal val KEY_SERVER_POLICY = stringPreferencesKey("server_policy_json")
        /**
         * Boolean-зеркало флага PolicyBundle.builtin_shadowing_enabled.
         * Default = true: если bundle ещё не сохранён, считаем что shadowing включён.
         */
        internal val KEY_SERVER_POLICY_ENABLED = booleanPreferencesKey("server_policy_enabled")

        // Одноразовый запрос исключения из оптимизации батареи; флаг не даёт
        // показывать запрос повторно.
        internal val KEY_BATTERY_OPT_REQUESTED = booleanPreferencesKey("battery_opt_requested")

        // Постоянное логирование: false = OFF (дефолт), true = ON.
        internal val KEY_PERSISTENT_LOGGING = booleanPreferencesKey("persistent_logging_enabled")

        // Согласие пользователя на автоматическую выгрузку диагностического бандла.
        // false = выгрузка не запускается.
        internal val KEY_AUTO_UPLOAD_ENABLED = booleanPreferencesKey("auto_upload_enabled")

        // Одноразовый флаг миграции keepalive-лестницы v1.4.0: защищает от
        // повторного пересчёта при каждом холодном старте.
        internal val KEY_KEEPALIVE_LADDER_MIGRATED_V140 =
            booleanPreferencesKey("keepalive_ladder_migrated_v140")

        // Список «плохих» сетей в JSON-сериализованном виде.
        internal val KEY_BAD_NETWORKS = stringPreferencesKey("bad_networks_json")

        // Сохранённая конфигурация WireGuard в JSON.
        internal val KEY_WG_CONFIG = stringPreferencesKey("wg_config_json")

        // PendingUpdate хранится JSON'ом под одним ключом.
        internal val KEY_PENDING_UPDATE = stringPreferencesKey("pending_update_json")

        internal val DEFAULT_DOMAINS = setOf(
            "gosuslugi.ru",
            "tinkoff.ru",
            "sber.ru",
        )

        // ─── JSON helpers ──────────────────────────────────────────────────
        // Сериализация через org.json. Вызывающие перехватывают ошибки
        // парсинга и отдают emptyMap().

        private fun serializeKeepaliveOverrides(map: Map<String, Int>): String {
            val root = JSONObject()
            // Keys in a Kotlin map are unique, so each fingerprint appears once in the JSON.
            for ((k, v) in map) root.put(k, v)
            return root.toString()
        }

        private fun parseKeepaliveOverrides(raw: String): Map<String, Int> {
            val root = JSONObject(raw)
            val out = HashMap<String, Int>()
            for (key in root.keys()) {
                // A value that cannot be read as an int becomes 0 instead of failing the parse.
                out[key] = root.optInt(key, 0)
            }
            return out
        }
    }
}
