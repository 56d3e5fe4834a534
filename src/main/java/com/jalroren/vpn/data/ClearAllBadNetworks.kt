/*
 * Drops every bad-network record by removing the whole stored JSON entry.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAllBadNetworks(prefs: MutablePreferences) {
    prefs.remove(PreferencesRepository.KEY_BAD_NETWORKS)
}
