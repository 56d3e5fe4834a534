package com.jalroren.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads as false until a value has been stored.
 */
internal fun Flow<Preferences>.batteryOptRequested(): Flow<Boolean> =
    map { it[PreferencesRepository.KEY_BATTERY_OPT_REQUESTED] ?: false }
