/*
 * DataStore edit block that adds or removes one package in the excluded-apps set.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class ToggleAppExclusionBlock(
    private val excluded: Boolean,
    private val pkg: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // With no stored set yet it starts empty, so a removal then writes an empty set.
        val current = prefs[PreferencesRepository.KEY_EXCLUDED_APPS] ?: emptySet()
        prefs[PreferencesRepository.KEY_EXCLUDED_APPS] =
            if (excluded) current + pkg else current - pkg
    }
}
