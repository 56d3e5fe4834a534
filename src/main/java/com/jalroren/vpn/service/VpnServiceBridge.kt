package com.jalroren.vpn.service

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import com.jalroren.vpn.data.VpnState
import com.jalroren.vpn.data.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Bridge UI ↔ JalrorenVpnService.
 *
 * Хранит единственную истину для UI: [state] (StateFlow<VpnState>),
 * который после привязки к сервису зеркалит state из LocalBinder.
 *
 * UI-команды — connect()/disconnect() — переходят в startForegroundService /
 * startService. После старта мы биндимся к сервису (flags=0, без
 * BIND_AUTO_CREATE); обновления state начинают поступать автоматически.
 */
class VpnServiceBridge(
    private val app: Application,
    private val scope: CoroutineScope,
) {
    /**
     * Stays at the default VpnState() until a binder arrives, unless connect()/disconnect() write
     * a status first.
     */
    private val _state = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private var binder: JalrorenVpnService.LocalBinder? = null
    @Volatile
    private var isBound: Boolean = false
    // Tracks an in-flight connect that requires the user to grant VPN consent
    // before the service may be started. Set by connect(); cleared by
    // onConsentGranted/onConsentDenied.
    @Volatile
    private var connectPendingConsent: Boolean = false

    // Cancelled in onServiceDisconnected to avoid leaking the
    // .collect coroutine when the service unbinds.
    private var stateCollectJob: Job? = null

    /**
     * One-shot events from the bridge to the UI layer. The UI must collect
     * from [consentRequests] and launch the [Intent]; on result,
     * call [onConsentGranted] (RESULT_OK) or [onConsentDenied] (any other code).
     */
    private val _consentRequests = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    /**
     * Replay is 0, so only collectors active when an Intent is emitted receive it; the one-slot
     * buffer holds a single Intent for a collector that has not taken it yet.
     */
    val consentRequests: SharedFlow<Intent> = _consentRequests.asSharedFlow()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder that isn't our LocalBinder is only logged and ignored.
            val b = service as? JalrorenVpnService.LocalBinder
            if (b == null) {
                Log.w(TAG, "Bound to unexpected binder: $service")
                return
            }
            binder = b
            // Cancel any earlier collector first so a repeated onServiceConnected never leaves two
            // coroutines writing _state.
            stateCollectJob?.cancel()
            stateCollectJob = scope.launch {
                // Collecting a StateFlow never completes; this job ends only when cancelled.
                b.state.collect { _state.value = it }
            }
            Log.i(TAG, "VpnService bound (onServiceConnected), seed state=${_state.value.status}")
        }

        // The service process can die without warning; reset state explicitly
        // so the UI doesn't freeze on the last known status.
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(
                TAG,
                "JalrorenVpnService binder died — resetting UI state to Disconnected (this is NOT a user disconnect)",
            )
            stateCollectJob?.cancel()
            stateCollectJob = null
            binder = null
            // isBound stays true because the binding is still registered, and the system may call
            // onServiceConnected again when the service comes back.
            _state.value = VpnState(status = VpnStatus.Disconnected)
            // isBound is deliberately left unchanged here.
        }

        override fun onBindingDied(name: ComponentName?) {
            Log.w(TAG, "Binding died; will not auto-rebind")
            // Reuse the state reset, then unbind, since this connection gets no further callbacks;
            // isBound becomes false so a later bind can start fresh.
            onServiceDisconnected(name)
            unbindIfNeeded()
        }
    }

    /**
     * Привязывается к JalrorenVpnService, если он уже запущен (например, сервис
     * жил до рестарта процесса UI). bindService вызывается с flags=0, поэтому
     * сервис не создаётся, если его ещё нет.
     */
    fun bindToServiceIfRunning() {
        // Cheap idempotence — already-bound means we've done our one-shot probe.
        if (isBound) return
        // BIND_AUTO_CREATE is INTENTIONALLY omitted.
        val intent = Intent(app, JalrorenVpnService::class.java)
        // A throw from bindService is treated the same as a false return.
        val bound = runCatching {
            app.bindService(intent, serviceConnection, 0)
        }.getOrElse {
            Log.w(TAG, "bindToServiceIfRunning threw", it)
            false
        }
        if (bound) {
            // While isBound is true, this method and bindIfNeeded do nothing until unbindIfNeeded
            // clears the flag.
            isBound = true
            Log.d(TAG, "bindToServiceIfRunning: bind requested")
        } else {
            Log.d(TAG, "bindToServiceIfRunning: service not running, nothing to bind")
        }
    }

    fun connect() {
        Log.i(TAG, "connect requested (preferredNode=hu)")

        // VPN-consent flow: VpnService.prepare() returns an Intent if the
        // user has not yet granted consent. The UI must launch it. On
        // RESULT_OK, onConsentGranted() below re-calls connect() so the
        // service actually starts.
        val consentIntent = runCatching {
            // VpnService.prepare требует Context и возвращает Intent||null.
            VpnService.prepare(app)
        }.getOrElse {
            Log.e(TAG, "VpnService.prepare threw", it)
            _state.value = VpnState(
                status = VpnStatus.Error,
                errorMessage = "Не удалось запросить VPN-разрешение",
            )
            return
        }
        if (consentIntent != null) {
            Log.i(TAG, "VPN consent required — emitting Intent to UI launcher")
            // Set before emitting so a consent result that arrives quickly still finds the pending
            // flag.
            connectPendingConsent = true
            _state.value = VpnState(status = VpnStatus.Connecting)
            // With no subscriber, tryEmit still returns true and the Intent is lost.
            val emitted = _consentRequests.subscriptionCount.value > 0 &&
                _consentRequests.tryEmit(consentIntent)
            if (!emitted) {
                // No subscribers — surface an error so the user retries.
                Log.w(TAG, "consent Intent dropped (no subscribers); UI must re-attempt")
                connectPendingConsent = false
                _state.value = VpnState(
                    status = VpnStatus.Error,
                    errorMessage = "Откройте приложение и нажмите ещё раз",
                )
            }
            // The service is not started on this path; onConsentGranted calls connect() again.
            return
        }
        // Consent already granted here (Intent==null).
        connectPendingConsent = false

        // device_uuid появляется после активации. Если ещё не активированы —
        // ошибка.
        val token = VpnPrefs.getDeviceUuid(app)
        // Checked only after consent is settled, so a user who is not yet activated is still shown
        // the consent dialog first.
        if (token == null) {
            Log.w(TAG, "No device_uuid — user must activate first")
            _state.value = VpnState(
                status = VpnStatus.Error,
                errorMessage = "Активируйте подписку",
            )
            return
        }
        // These fallbacks apply only while setRelay has never stored a value.
        val relayHost = VpnPrefs.getRelayHost(app, "203.0.113.10")
        val relayPort = VpnPrefs.getRelayPort(app, 443)
        val intent = Intent(app, JalrorenVpnService::class.java).apply {
            action = JalrorenVpnService.ACTION_CONNECT
            putExtra("access_token", token)
            putExtra(JalrorenVpnService.EXTRA_RELAY_HOST, relayHost)
            putExtra(JalrorenVpnService.EXTRA_RELAY_PORT, relayPort)
            putExtra(JalrorenVpnService.EXTRA_PREFERRED_NODE, "hu")
            // Marks this start as initiated by the user from inside the app.
            putExtra(JalrorenVpnService.EXTRA_USER_INITIATED, true)
        }

        // Set before the start attempt so a failure below overwrites it with Error.
        _state.value = VpnState(status = VpnStatus.Connecting)

        // startForegroundService — стартует сервис.
        runCatching { app.startForegroundService(intent) }
            .onFailure {
                Log.e(TAG, "startForegroundService failed", it)
                _state.value = VpnState(
                    status = VpnStatus.Error,
                    errorMessage = "Не удалось запустить сервис",
                )
                // Returns from connect() itself, skipping the bind.
                return
            }

        // Bind AFTER start — UI-процесс начнёт получать state-updates.
        bindIfNeeded()
    }

    /** Called by the UI when the VPN-consent Activity returns RESULT_OK. */
    fun onConsentGranted() {
        // A consent result with no connect waiting, for example after disconnect(), does not start
        // the VPN.
        if (!connectPendingConsent) {
            Log.w(TAG, "onConsentGranted with no pending connect")
            return
        }
        Log.i(TAG, "Consent granted, retrying connect()")
        // Cleared before the retry; if prepare() asks for consent again, connect() sets the flag
        // anew.
        connectPendingConsent = false
        // Re-call connect(); prepare() will now return null and we'll proceed.
        connect()
    }

    /** Called by the UI when the consent Activity returns RESULT_CANCELED. */
    fun onConsentDenied() {
        Log.i(TAG, "Consent denied by user")
        connectPendingConsent = false
        _state.value = VpnState(status = VpnStatus.Disconnected)
    }

    /**
     * Accepts an optional [source] tag for diagnostics and logs a short
     * caller stack. Default tag is "unknown".
     */
    fun disconnect(source: String = "unknown") {
        // Log a tight stack so we can attribute the disconnect. drop(3) skips
        // the innermost frames.
        val trace = Thread.currentThread().stackTrace
            .drop(3)
            .take(8)
            .joinToString("\n") { "  at ${it}" }
        Log.i(TAG, "disconnect requested (source=$source)\nCaller stack:\n$trace")
        // Drops any pending consent so a later grant cannot start the VPN.
        connectPendingConsent = false
        val b = binder
        if (b != null) {
            // A live binder receives the command directly; otherwise it goes through an Intent.
            b.disconnect("Bridge:$source")
        } else {
            // Привязки к сервису нет — прокинуть команду через Intent.
            val intent = Intent(app, JalrorenVpnService::class.java)
                .setAction(JalrorenVpnService.ACTION_DISCONNECT)
                .putExtra(JalrorenVpnService.EXTRA_DISCONNECT_SOURCE, "Bridge:$source")
            runCatching { app.startService(intent) }
                // When the service is already gone the desired state is
                // reached — emit Disconnected UI state.
                .onFailure {
                    Log.w(TAG, "disconnect startService failed (service likely already gone)", it)
                    // Only the failure path updates _state here; on success, state changes come
                    // from the service.
                    _state.value = VpnState(status = VpnStatus.Disconnected)
                }
        }
    }

    fun setKillSwitch(enabled: Boolean) {
        Log.d(TAG, "setKillSwitch=$enabled (handled via DataStore)")
    }

    private fun bindIfNeeded() {
        // Whenever isBound is true this returns, even with no binder yet; a bound but disconnected
        // connection waits for the system to reconnect.
        if (isBound && binder != null) return
        if (!isBound) {
            val intent = Intent(app, JalrorenVpnService::class.java)
            val ok = runCatching {
                app.bindService(intent, serviceConnection, 0)
            }.getOrElse {
                Log.w(TAG, "bindService threw", it)
                false
            }
            // On false, isBound stays false so the next call tries again.
            if (ok) isBound = true
            else Log.w(TAG, "bindService returned false")
        }
    }

    private fun unbindIfNeeded() {
        // Makes repeated calls harmless: only the first one after a bind unbinds.
        if (!isBound) return
        runCatching { app.unbindService(serviceConnection) }
            .onFailure { Log.w(TAG, "unbindService threw (already unbound?)", it) }
        binder = null
        isBound = false
        // Cancel the .collect coroutine that was forwarding the binder's state
        // into _state.
        stateCollectJob?.cancel()
        stateCollectJob = null
    }

    companion object {
        private const val TAG = "JalrorenVpnBridge"
    }
}
