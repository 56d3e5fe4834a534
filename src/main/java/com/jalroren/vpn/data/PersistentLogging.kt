package com.jalroren.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads as true until a value is stored, so on by default.
 */
internal fun Flow<Preferences>.persistentLogging(): Flow<Boolean> =
    map { it[PreferencesRepository.KEY_PERSISTENT_LOGGING] ?: true }
