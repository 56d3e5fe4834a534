/*
 * Sets the KEEPALIVE_LADDER_MIGRATED_V140 flag in a preferences edit, overwriting any earlier
 * value.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * @see PreferencesRepository.setKeepaliveLadderMigratedV140
 */
internal fun MutablePreferences.setKeepaliveLadderMigratedV140(value: Boolean) {
    this[PreferencesRepository.KEY_KEEPALIVE_LADDER_MIGRATED_V140] = value
}
