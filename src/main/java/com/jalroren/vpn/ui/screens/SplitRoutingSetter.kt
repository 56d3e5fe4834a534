/*
 * Wraps the view model's split-routing setter as a (Boolean) -> Unit callback for toggles.
 */
package com.jalroren.vpn.ui.screens

import com.jalroren.vpn.viewmodel.SettingsViewModel

class SplitRoutingSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setSplitRouting(value)
    }
}
