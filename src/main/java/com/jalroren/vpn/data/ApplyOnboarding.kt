/*
 * Records onboarding choices in one preferences edit by merging the excluded apps, then storing
 * the done flag.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyOnboarding(
    prefs: MutablePreferences,
    excluded: Collection<String>,
    done: Boolean,
) {
    // An empty selection leaves the app key untouched.
    if (excluded.isNotEmpty()) {
        val current = prefs[PreferencesRepository.KEY_EXCLUDED_APPS] ?: emptySet()
        prefs[PreferencesRepository.KEY_EXCLUDED_APPS] = current + excluded
    }
    prefs[PreferencesRepository.KEY_ONBOARDING_DONE] = done
}
