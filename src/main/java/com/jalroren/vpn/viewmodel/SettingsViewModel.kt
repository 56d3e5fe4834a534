/*
 * Exposes five stored preferences as one observable settings state and writes toggle changes back
 * to storage. The preference flows are merged into a SettingsState that is collected from creation
 * while the view model's scope lives. Each setter launches its write in that scope and updates
 * nothing directly.
 */
package com.jalroren.vpn.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.jalroren.vpn.data.PreferencesRepository

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = PreferencesRepository(application)

    /**
     * combine emits only after every one of the five flows has produced a value, so readers see
     * SettingsState() defaults until then.
     */
    val state: StateFlow<SettingsState> = combine(
        prefs.autoconnectEnabled,
        prefs.killSwitchEnabled,
        prefs.splitRoutingEnabled,
        prefs.betaChannelEnabled,
        prefs.autoUploadEnabled,
    ) { autoConnect, killSwitch, splitRouting, betaChannel, autoUploadDiag ->
        SettingsState(
            autoConnect = autoConnect,
            killSwitch = killSwitch,
            splitRouting = splitRouting,
            betaChannel = betaChannel,
            autoUploadDiagnostics = autoUploadDiag,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsState())

    /**
     * The new value reaches state only when the matching preference flow emits it.
     */
    fun setAutoConnect(value: Boolean) { viewModelScope.launch { prefs.setAutoconnect(value) } }
    fun setKillSwitch(value: Boolean) { viewModelScope.launch { prefs.setKillSwitch(value) } }
    fun setSplitRouting(value: Boolean) { viewModelScope.launch { prefs.setSplitRouting(value) } }
    fun setBetaChannel(value: Boolean) { viewModelScope.launch { prefs.setBetaChannel(value) } }
    fun setAutoUploadDiagnostics(value: Boolean) { viewModelScope.launch { prefs.setAutoUploadEnabled(value) } }
}
