/*
 * Wraps the view model's diagnostics auto-upload setter as a (Boolean) -> Unit callback for
 * toggles.
 */
package com.jalroren.vpn.ui.screens

import com.jalroren.vpn.viewmodel.SettingsViewModel

class AutoUploadDiagnosticsSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setAutoUploadDiagnostics(value)
    }
}
