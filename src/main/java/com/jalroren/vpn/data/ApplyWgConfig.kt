package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A null config removes the key, so readers see it as unset.
 */
internal fun MutablePreferences.applyWgConfig(config: WgConfig?) {
    if (config == null) remove(PreferencesRepository.KEY_WG_CONFIG)
    else this[PreferencesRepository.KEY_WG_CONFIG] = config.toJson()
}
