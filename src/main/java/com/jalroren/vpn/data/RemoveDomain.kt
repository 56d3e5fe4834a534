/*
 * Removes a domain from the excluded-domain set, subtracting from the defaults when nothing is
 * stored.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun removeDomain(prefs: MutablePreferences, domain: String) {
    val current = prefs[PreferencesRepository.KEY_EXCLUDED_DOMAINS] ?: PreferencesRepository.DEFAULT_DOMAINS
    prefs[PreferencesRepository.KEY_EXCLUDED_DOMAINS] = current - domain
}
