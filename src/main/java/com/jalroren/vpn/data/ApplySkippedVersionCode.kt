package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value, so only one skipped version code is kept.
 */
internal fun MutablePreferences.applySkippedVersionCode(code: Int) {
    this[PreferencesRepository.KEY_SKIPPED_VERSION_CODE] = code
}
