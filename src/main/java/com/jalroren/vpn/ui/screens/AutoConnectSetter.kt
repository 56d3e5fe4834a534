/*
 * Wraps the view model's auto-connect setter as a (Boolean) -> Unit callback for toggles.
 */
package com.jalroren.vpn.ui.screens

import com.jalroren.vpn.viewmodel.SettingsViewModel

class AutoConnectSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setAutoConnect(value)
    }
}
