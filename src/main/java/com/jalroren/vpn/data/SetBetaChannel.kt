/*
 * Stores the beta-channel flag in a preferences edit, overwriting any earlier value.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/** @see [PreferencesRepository.setBetaChannel] */
internal fun MutablePreferences.setBetaChannel(enabled: Boolean) {
    this[PreferencesRepository.KEY_BETA_CHANNEL] = enabled
}
