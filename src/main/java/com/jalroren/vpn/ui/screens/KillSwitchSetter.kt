/*
 * Wraps the view model's kill-switch setter as a (Boolean) -> Unit callback for toggles.
 */
package com.jalroren.vpn.ui.screens

import com.jalroren.vpn.viewmodel.SettingsViewModel

class KillSwitchSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setKillSwitch(value)
    }
}
