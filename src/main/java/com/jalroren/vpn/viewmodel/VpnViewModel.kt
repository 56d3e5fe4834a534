package com.jalroren.vpn.viewmodel

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalroren.vpn.JalrorenApp
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.VpnState
import com.jalroren.vpn.data.VpnStatus
import com.jalroren.vpn.service.VpnServiceBridge
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Thin UI-facing facade: forwards connect/disconnect intents to
 * [VpnServiceBridge] and exposes its [StateFlow]/[SharedFlow] for
 * the UI to render.
 *
 * The kill-switch setting is loaded from / written through
 * [PreferencesRepository] here.
 */
class VpnViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Construction throws ClassCastException unless the Application is JalrorenApp.
     */
    private val bridge: VpnServiceBridge =
        (application as JalrorenApp).vpnBridge

    private val prefs = PreferencesRepository(application)

    val state: StateFlow<VpnState> = bridge.state
    val consentRequests: SharedFlow<Intent> = bridge.consentRequests

    /**
     * Collection starts when the view model is created, but the value stays false until the
     * repository first emits, so the UI can briefly show the switch as off.
     */
    val killSwitchEnabled: StateFlow<Boolean> = prefs.killSwitchEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Toggles the VPN based on the current [VpnState] snapshot.
     * Requests arriving while the tunnel is connecting or
     * disconnecting are ignored, so near-simultaneous taps do not
     * issue a second connect or disconnect.
     */
    fun toggleVpn(source: String = "unknown") {
        // Read once so every branch decides on the same snapshot.
        val current = state.value
        Log.i(TAG, "toggleVpn requested (source=$source, currentStatus=${current.status})")
        when {
            current.status == VpnStatus.Connecting ||
                current.status == VpnStatus.Disconnecting -> {
                Log.i(TAG, "toggleVpn: ignored (status=${current.status}, race guard)")
            }
            // A reconnecting tunnel counts as active, so a tap while reconnecting disconnects
            // instead of issuing a second connect.
            current.isConnected || current.isReconnecting -> {
                Log.i(TAG, "toggleVpn: routing to bridge.disconnect (source=$source)")
                bridge.disconnect(source = "toggleVpn:$source")
            }
            else -> {
                Log.i(TAG, "toggleVpn: routing to bridge.connect (source=$source)")
                bridge.connect()
            }
        }
    }

    fun setKillSwitch(enabled: Boolean) {
        viewModelScope.launch {
            // The setting is persisted before the bridge applies it; if the write throws, the
            // bridge is not updated.
            prefs.setKillSwitch(enabled)
            bridge.setKillSwitch(enabled)
        }
    }

    fun onConsentGranted() {
        bridge.onConsentGranted()
    }

    fun onConsentDenied() {
        bridge.onConsentDenied()
    }

    companion object {
        private const val TAG = "JalrorenVpnVM"
    }
}
