/*
 * Serializes the policy bundle to JSON and stores that text, replacing any earlier policy.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * @see PreferencesRepository.setServerPolicy
 */
internal fun MutablePreferences.setServerPolicy(policy: PolicyBundle) {
    this[PreferencesRepository.KEY_SERVER_POLICY] = policy.toJson()
}
