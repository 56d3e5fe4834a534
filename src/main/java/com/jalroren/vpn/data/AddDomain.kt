/*
 * Adds a domain to the stored excluded-domain set, starting from the defaults when nothing is
 * stored yet.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun addDomain(prefs: MutablePreferences, cleaned: String) {
    val current = prefs[PreferencesRepository.KEY_EXCLUDED_DOMAINS] ?: PreferencesRepository.DEFAULT_DOMAINS
    prefs[PreferencesRepository.KEY_EXCLUDED_DOMAINS] = current + cleaned
}
