package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes false explicitly rather than removing the key when disabled.
 */
internal fun MutablePreferences.applySplitRouting(enabled: Boolean) {
    this[PreferencesRepository.KEY_SPLIT_ROUTING] = enabled
}
