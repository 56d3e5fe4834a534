package com.jalroren.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A missing key reads as an empty set, so subscribers never receive null.
 */
internal fun Flow<Preferences>.excludedApps(): Flow<Set<String>> =
    map { it[PreferencesRepository.KEY_EXCLUDED_APPS] ?: emptySet() }
