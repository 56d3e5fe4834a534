package com.jalroren.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The stored string is null when unset and goes straight to PolicyBundle.fromJson.
 */
internal fun Flow<Preferences>.serverPolicy(): Flow<PolicyBundle?> =
    map { PolicyBundle.fromJson(it[PreferencesRepository.KEY_SERVER_POLICY]) }
