package com.jalroren.vpn.viewmodel

import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.jalroren.vpn.JalrorenApp
import com.jalroren.vpn.data.ActivationCode
import com.jalroren.vpn.data.BuildVersion
import com.jalroren.vpn.data.DeviceObservability
import com.jalroren.vpn.data.PolicyBundle
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.WgConfig
import com.jalroren.vpn.service.VpnPrefs

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Account activation flow.
 *
 * Posts activation codes to the control plane (`/v1/activate`) and persists
 * what the response carries:
 *  * `device_uuid` and `relay_endpoint` → [VpnPrefs];
 *  * `policy` → [PreferencesRepository.setServerPolicy];
 *  * `wg` (AmneziaWG config) → [PreferencesRepository.setWgConfig]; a missing
 *    or unparsable block clears the persisted config.
 *
 * The activation code itself is stored in [VpnPrefs] after a successful
 * activation so [autoReProvisionIfNeeded] and [reActivate] can re-issue
 * `/v1/activate` later without user input.
 *
 * Every request carries `X-App-Version` ([BuildVersion.header]) plus the
 * [DeviceObservability] headers.
 */
class AccountViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<AccountUiState>(AccountUiState.Idle)
    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    internal val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    init {
        // Hydrate UI if we have a device_uuid (account already activated);
        // show the saved code when it parses, a placeholder otherwise.
        val ctx = application.applicationContext
        val deviceUuid = VpnPrefs.getDeviceUuid(ctx)
        if (deviceUuid != null) {
            val cachedCode = VpnPrefs.getActivationCode(ctx)
            val code = cachedCode?.let { ActivationCode.tryParse(it) }
                ?: ActivationCode("OTL-XXX-XXX-XXX")
            _uiState.value = AccountUiState.Active(code, null)
        }
    }

    /**
     * Validates [rawCode] and activates it on a background coroutine,
     * publishing the result to [uiState].
     */
    fun activate(rawCode: String) {
        val code = ActivationCode.tryParse(rawCode)
        if (code == null) {
            _uiState.value = AccountUiState.Error("Неверный формат кода")
            return
        }
        _uiState.value = AccountUiState.Activating
        viewModelScope.launch {
            _uiState.value = postActivate(code)
        }
    }

    /**
     * Restores a missing WG config:
     *  1. no `device_uuid` (never activated) — no-op;
     *  2. `wg` config already stored — no-op;
     *  3. `wg` missing, no saved activation code — silent
     *     `/v1/wg/provision` via [provisionWgOnly];
     *  4. `wg` missing, saved activation code present — re-issues
     *     `/v1/activate` with the saved code.
     *
     * Failures are logged and the call returns silently; [uiState] is not touched.
     */
    suspend fun autoReProvisionIfNeeded() {
        val ctx = getApplication<Application>().applicationContext
        val deviceUuid = VpnPrefs.getDeviceUuid(ctx)
        val savedCode = VpnPrefs.getActivationCode(ctx)
        val prefsRepo = PreferencesRepository(ctx)
        val existingWg = runCatching { prefsRepo.wgConfig.first() }
            .getOrElse {
                Log.w(TAG, "autoReProvisionIfNeeded: wgConfig read failed", it)
                return
            }

        if (deviceUuid.isNullOrBlank()) {
            Log.i(TAG, "autoReProvisionIfNeeded: device not yet activated, skipping")
            return
        }
        if (existingWg != null) {
            Log.i(TAG, "autoReProvisionIfNeeded: wgConfig already present, skipping")
            return
        }

        // Without a saved activation code, fall back to the WG-only
        // provision endpoint.
        if (savedCode.isNullOrBlank()) {
            Log.i(
                TAG,
                "autoReProvisionIfNeeded: pre-147 path — savedCode null, " +
                    "deviceUuid present → calling /v1/wg/provision (silent, no UI)"
            )
            provisionWgOnly(deviceUuid)
            return
        }

        Log.i(
            TAG,
            "autoReProvisionIfNeeded: post-147 path via /v1/activate (savedCode present, wgConfig missing)"
        )
        val code = ActivationCode.tryParse(savedCode)
        if (code == null) {
            Log.w(
                TAG,
                "autoReProvisionIfNeeded: saved activation code failed to parse, skipping"
            )
            return
        }

        // Re-issue /v1/activate; a `wg` block in the response is persisted
        // by extractAndPersistAuth.
        // postActivate reports failures as an Error state, not by throwing.
        val result = runCatching {
            postActivate(code).also { if (it is AccountUiState.Error) error(it.message) }
        }
        val persistedWg = runCatching { prefsRepo.wgConfig.first() }.getOrNull()
        if (result.isSuccess && persistedWg != null) {
            Log.i(
                TAG,
                "autoReProvisionIfNeeded: SUCCESS — wgConfig now in DataStore " +
                    "(next connect → AmneziaWG)"
            )
        } else if (result.isSuccess) {
            Log.w(
                TAG,
                "autoReProvisionIfNeeded: /v1/activate succeeded but server did " +
                    "NOT return `wg` block. Control plane likely hasn't rolled out " +
                    "AmneziaWG for this user yet — QUIC fallback remains."
            )
        } else {
            Log.w(
                TAG,
                "autoReProvisionIfNeeded: FAILED ${result.exceptionOrNull()?.message}"
            )
        }
    }

    /** Clear local activation state. */
    fun reset() {
        _uiState.value = AccountUiState.Idle
        VpnPrefs.clear(getApplication<Application>().applicationContext)
    }

    /**
     * Re-issues `/v1/activate` with the saved activation code. Returns `true`
     * and publishes the new state to [uiState] on success, `false` otherwise.
     */
    suspend fun reActivate(): Boolean {
        val ctx = getApplication<Application>().applicationContext
        val savedCode = VpnPrefs.getActivationCode(ctx)
        if (savedCode.isNullOrBlank()) {
            Log.w(TAG, "reActivate: no saved activation code, cannot re-activate")
            return false
        }
        val code = ActivationCode.tryParse(savedCode)
        if (code == null) {
            Log.w(TAG, "reActivate: saved activation code failed to parse")
            return false
        }
        Log.i(TAG, "reActivate: re-issuing /v1/activate with saved code")
        return when (val result = postActivate(code)) {
            is AccountUiState.Active -> {
                _uiState.value = result
                Log.i(TAG, "reActivate: SUCCESS")
                true
            }
            is AccountUiState.Error -> {
                Log.w(TAG, "reActivate: failed — ${result.message}")
                false
            }
            else -> {
                Log.w(TAG, "reActivate: unexpected state $result")
                false
            }
        }
    }

    // -------------------------------------------------------------------------
    // HTTP

    private suspend fun postActivate(code: ActivationCode): AccountUiState =
        withContext(Dispatchers.IO) {
            try {
                val ctx = getApplication<Application>().applicationContext
                val fingerprint = deviceFingerprint(ctx)
                val deviceName =
                    "${Build.MANUFACTURER} ${Build.MODEL}"
                        .replace("\"", "")
                        .take(64)
                val payload = JSONObject().apply {
                    put("code", code.toString())
                    put("platform", "android")
                    put("os", "android")
                    put("device_name", deviceName)
                    put("fingerprint", fingerprint)
                }
                val body = payload.toString().toRequestBody(JSON)
                val requestBuilder = Request.Builder()
                    .url(ACTIVATE_URL)
                    .header("X-App-Version", BuildVersion.header)
                    .post(body)
                // Inject device observability headers.
                DeviceObservability.headers(ctx).forEach { (k, v) ->
                    requestBuilder.header(k, v)
                }
                val req = requestBuilder.build()
                withTimeout(10_000L) {
                    http.newCall(req).execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        if (resp.isSuccessful) {
                            // Persist uuid/wg/policy BEFORE flipping
                            // state to Active so subsequent reads see it.
                            runCatching { extractAndPersistAuth(text) }
                                .onFailure {
                                    Log.w(TAG, "Failed to parse /v1/activate response", it)
                                }
                            // Persist activation_code so later launches can
                            // re-call /v1/activate.
                            runCatching {
                                VpnPrefs.setActivationCode(ctx, code.toString())
                            }.onFailure {
                                Log.w(TAG, "Failed to persist activation code", it)
                            }
                            AccountUiState.Active(code, null)
                        } else {
                            Log.w(TAG, "activate http ${resp.code}: $text")
                            AccountUiState.Error("Сервер вернул ${resp.code}")
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "activate failed", t)
                AccountUiState.Error("Нет связи с сервером")
            }
        }

    /**
     * Requests a WG config for [deviceUuid] from `/v1/wg/provision`, persists
     * it and triggers a reconnect. [uiState] is left untouched.
     */
    private suspend fun provisionWgOnly(deviceUuid: String) {
        withContext(Dispatchers.IO) {
            try {
                val ctx = getApplication<Application>().applicationContext
                val payload = JSONObject().apply { put("device_uuid", deviceUuid) }
                val body = payload.toString().toRequestBody(JSON)
                val provisionRequestBuilder = Request.Builder()
                    .url(WG_PROVISION_URL)
                    .header("X-App-Version", BuildVersion.header)
                    .post(body)
                // Inject device observability headers.
                DeviceObservability.headers(ctx).forEach { (k, v) ->
                    provisionRequestBuilder.header(k, v)
                }
                val req = provisionRequestBuilder.build()
                withTimeout(10_000L) {
                    http.newCall(req).execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        if (!resp.isSuccessful) {
                            Log.w(
                                TAG,
                                "provisionWgOnly: http ${resp.code}: $text"
                            )
                            return@use
                        }
                        val obj = JSONObject(text)
                        val wgObj = obj.optJSONObject("wg")
                        if (wgObj == null) {
                            Log.w(TAG, "provisionWgOnly: response missing `wg` block")
                            return@use
                        }
                        val wgConfig = parseWgConfig(wgObj)
                        if (wgConfig == null) {
                            Log.w(TAG, "provisionWgOnly: parseWgConfig returned null")
                            return@use
                        }
                        val prefsRepo = PreferencesRepository(ctx)
                        runCatching { prefsRepo.setWgConfig(wgConfig) }
                            .onFailure {
                                Log.w(TAG, "provisionWgOnly: persist wgConfig failed", it)
                            }
                        Log.i(
                            TAG,
                            "provisionWgOnly: SUCCESS — wgConfig saved " +
                                "(endpoint=${wgConfig.peerEndpoint}, " +
                                "address=${wgConfig.address})"
                        )
                        // Trigger a reconnect so the freshly provisioned
                        // wgConfig is picked up. Best-effort: failures are
                        // only logged.
                        withContext(Dispatchers.Main) {
                            runCatching {
                                val app = getApplication<Application>() as? JalrorenApp
                                app?.vpnBridge?.connect()
                            }.onFailure {
                                Log.w(TAG, "provisionWgOnly: bridge.connect threw", it)
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "provisionWgOnly failed: ${t.message}", t)
            }
        }
    }

    /**
     * Parses the `/v1/activate` response body and persists:
     *
     *   * `device_uuid`    → [VpnPrefs]
     *   * `relay_endpoint` → [VpnPrefs.setRelay] (when it is `host:port`)
     *   * `policy`         → [PreferencesRepository.setServerPolicy]
     *   * `wg`             → [PreferencesRepository.setWgConfig] (or cleared if
     *                        missing or unparsable)
     */
    internal suspend fun extractAndPersistAuth(json: String) {
        if (json.isBlank()) return
        val obj = JSONObject(json)
        // (a) device_uuid.
        val deviceUuid = obj.optStringOrNull("device_uuid")
        if (!deviceUuid.isNullOrBlank()) {
            val ctx = getApplication<Application>().applicationContext
            VpnPrefs.setDeviceUuid(ctx, deviceUuid)
            // Persist the relay endpoint (host:port) returned by /v1/activate.
            val relayEndpoint = obj.optStringOrNull("relay_endpoint")
            if (!relayEndpoint.isNullOrBlank()) {
                val parts = relayEndpoint.split(":")
                if (parts.size == 2) {
                    val port = parts[1].toIntOrNull()
                    if (port != null) {
                        VpnPrefs.setRelay(ctx, parts[0], port)
                    }
                }
            }
            Log.i(TAG, "Stored device_uuid (len=${deviceUuid.length})")
        } else {
            Log.w(TAG, "No device_uuid in /v1/activate response")
            return
        }
        val ctx = getApplication<Application>().applicationContext
        val prefsRepo = PreferencesRepository(ctx)
        // (b) policy — optional, best-effort persistence.
        obj.optJSONObject("policy")?.let { policyObj ->
            val bundle = PolicyBundle.fromJson(policyObj)
            if (bundle != null) {
                runCatching { prefsRepo.setServerPolicy(bundle) }.onFailure {
                    Log.w(TAG, "persist serverPolicy failed", it)
                }
                Log.i(
                    TAG,
                    "Server policy received: v${bundle.policyVersion}, " +
                        "${bundle.bypassSubnets.size} subnets, " +
                        "${bundle.bypassDomains.size} domains"
                )
            } else {
                Log.w(TAG, "policy field present but failed to parse")
            }
        }
        // (c) wg — AmneziaWG config. A missing or unparsable block clears
        // any previously persisted config.
        val wgObj = obj.optJSONObject("wg")
        val wgConfig = wgObj?.let(::parseWgConfig)
        runCatching { prefsRepo.setWgConfig(wgConfig) }.onFailure {
            Log.w(TAG, "persist wgConfig failed", it)
        }
        when {
            wgObj == null -> Log.w(
                TAG,
                "No `wg` field in /v1/activate response — cleared WG. " +
                    "Beta 148 requires WG; connect will fail with Error until " +
                    "server delivers wg block."
            )
            wgConfig == null -> Log.w(
                TAG,
                "wg field present but failed to parse — cleared persisted WG"
            )
            else -> Log.i(
                TAG,
                "AmneziaWG config received: endpoint=${wgConfig.peerEndpoint}, " +
                    "address=${wgConfig.address}, mtu=${wgConfig.mtu}"
            )
        }
    }

    /**
     * Parses the `wg` block:
     *
     *   wg: {
     *     private_key, address, dns: [...], mtu,
     *     peer: { public_key, endpoint, allowed_ips: [...], persistent_keepalive },
     *     obfuscation: { jc, jmin, jmax, s1, s2, h1, h2, h3, h4 }
     *   }
     *
     * camelCase variants of the key, peer key, allowed IPs and keepalive
     * fields are accepted too. Returns `null` when a required field is
     * missing or parsing throws.
     */
    internal fun parseWgConfig(wg: JSONObject): WgConfig? {
        return try {
            val privateKey = wg.optString("private_key", wg.optString("privateKey", ""))
            val address = wg.optString("address", "")
            val dns = wg.optJSONArray("dns")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotEmpty() }
            } ?: emptyList()
            val mtu = wg.optInt("mtu", 1280)
            val peer = wg.optJSONObject("peer") ?: return null
            val peerPub = peer.optString("public_key", peer.optString("publicKey", ""))
            val peerEndpoint = peer.optString("endpoint", "")
            val peerIps = (
                peer.optJSONArray("allowed_ips") ?: peer.optJSONArray("allowedIPs")
            )?.let { arr ->
                (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotEmpty() }
            } ?: listOf("0.0.0.0/0")
            val peerKeepalive = peer.optInt("persistent_keepalive", peer.optInt("persistentKeepalive", 25))
            val obf = wg.optJSONObject("obfuscation") ?: JSONObject()
            if (privateKey.isBlank() || address.isBlank() || peerPub.isBlank() || peerEndpoint.isBlank()) {
                Log.w(TAG, "wg payload missing required fields, ignoring")
                return null
            }
            WgConfig(
                privateKey = privateKey,
                address = address,
                dns = dns,
                mtu = mtu,
                peerPublicKey = peerPub,
                peerEndpoint = peerEndpoint,
                peerAllowedIPs = peerIps,
                persistentKeepalive = peerKeepalive,
                obfuscationJc = obf.optInt("jc", 0),
                obfuscationJmin = obf.optInt("jmin", 0),
                obfuscationJmax = obf.optInt("jmax", 0),
                obfuscationS1 = obf.optInt("s1", 0),
                obfuscationS2 = obf.optInt("s2", 0),
                obfuscationH1 = obf.optLong("h1", 0L),
                obfuscationH2 = obf.optLong("h2", 0L),
                obfuscationH3 = obf.optLong("h3", 0L),
                obfuscationH4 = obf.optLong("h4", 0L)
            )
        } catch (e: Exception) {
            Log.w(TAG, "parseWgConfig threw", e)
            null
        }
    }

    /**
     * `JSONObject.optString(key)` returns the literal "null" string when the
     * JSON value is `null`, so check `has` + `isNull` before reading. Empty
     * values map to `null` as well.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val raw = optString(key, "")
        return raw.ifEmpty { null }
    }

    private fun deviceFingerprint(ctx: Context): String {
        // Per-install fingerprint: SHA-256 (hex) of ANDROID_ID plus
        // manufacturer, model and hardware.
        val androidId = Settings.Secure.getString(
            ctx.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()
        val raw = "$androidId|${Build.MANUFACTURER}|${Build.MODEL}|${Build.HARDWARE}"
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "JalrorenAccountVM"
        private const val ACTIVATE_URL = "http://203.0.113.10:8082/v1/activate"
        // Standalone WG-config refresh path on the same host as ACTIVATE_URL.
        private const val WG_PROVISION_URL = "http://203.0.113.10:8082/v1/wg/provision"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Runs [autoReProvisionIfNeeded] on a fresh view model instance. */
        suspend fun autoReProvisionIfNeededStatic(application: Application) {
            AccountViewModel(application).autoReProvisionIfNeeded()
        }
    }
}
