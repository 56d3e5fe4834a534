/*
 * Merges package names into the stored excluded-app set, where set union makes duplicates
 * harmless.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun addExcludedApps(prefs: MutablePreferences, pkgs: Collection<String>) {
    val current = prefs[PreferencesRepository.KEY_EXCLUDED_APPS] ?: emptySet()
    prefs[PreferencesRepository.KEY_EXCLUDED_APPS] = current + pkgs
}
