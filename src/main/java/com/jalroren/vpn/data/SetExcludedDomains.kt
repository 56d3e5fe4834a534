/*
 * Overwrites the stored excluded-domain set entirely rather than adding to it.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setExcludedDomains(domains: Set<String>) {
    this[PreferencesRepository.KEY_EXCLUDED_DOMAINS] = domains
}
