/*
 * Stores the persistent-logging flag in a preferences edit, overwriting any earlier value.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPersistentLogging(enabled: Boolean) {
    this[PreferencesRepository.KEY_PERSISTENT_LOGGING] = enabled
}
