package com.jalroren.vpn.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** TTL for networks marked bad (30 minutes). */
const val BAD_NETWORK_TTL_MS = 30 * 60_000L

/**
 * Renaming this file name would orphan all previously stored preferences.
 */
private val Context.jalrorenPrefsDataStore by preferencesDataStore(name = "jalroren_prefs")
