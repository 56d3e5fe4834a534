/*
 * Stores the onboarding-done flag, overwriting whatever value the edit already held.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setOnboardingDone(done: Boolean) {
    this[PreferencesRepository.KEY_ONBOARDING_DONE] = done
}
