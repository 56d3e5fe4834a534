/*
 * Stores the battery-opt-requested flag in a preferences edit.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBatteryOptRequested(prefs: MutablePreferences, v: Boolean) {
    prefs[PreferencesRepository.KEY_BATTERY_OPT_REQUESTED] = v
}
