/*
 * Stores the autoconnect switch in a preferences edit.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoconnect(prefs: MutablePreferences, enabled: Boolean) {
    prefs[PreferencesRepository.KEY_AUTOCONNECT] = enabled
}
