/*
 * Stores the kill-switch flag in a preferences edit, overwriting earlier values.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setKillSwitch(enabled: Boolean) {
    this[PreferencesRepository.KEY_KILL_SWITCH] = enabled
}
