package com.jalroren.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads as true until a value is stored, so enabled by default.
 */
internal fun Flow<Preferences>.serverPolicyEnabled(): Flow<Boolean> =
    map { it[PreferencesRepository.KEY_SERVER_POLICY_ENABLED] ?: true }
