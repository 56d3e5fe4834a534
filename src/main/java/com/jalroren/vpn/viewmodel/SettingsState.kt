/*
 * Holds one snapshot of five toggle settings, with defaults used before stored values arrive.
 */
package com.jalroren.vpn.viewmodel

data class SettingsState(
    val autoConnect: Boolean = false,
    val killSwitch: Boolean = false,
    val splitRouting: Boolean = true,
    val betaChannel: Boolean = false,
    val autoUploadDiagnostics: Boolean = true,
)
