/*
 * Wraps the view model's beta-channel setter as a (Boolean) -> Unit callback for toggles.
 */
package com.jalroren.vpn.ui.screens

import com.jalroren.vpn.viewmodel.SettingsViewModel

class BetaChannelSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setBetaChannel(value)
    }
}
