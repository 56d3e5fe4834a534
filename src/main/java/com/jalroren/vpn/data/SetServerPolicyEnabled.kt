/*
 * Stores whether server policy is enabled, under a key separate from the stored policy.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setServerPolicyEnabled(enabled: Boolean) {
    this[PreferencesRepository.KEY_SERVER_POLICY_ENABLED] = enabled
}
