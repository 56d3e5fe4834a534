/*
 * Writes or replaces one network's bad-network record in the stored JSON map, keyed by
 * fingerprint.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal fun setBadNetwork(
    prefs: MutablePreferences,
    fingerprint: String,
    record: BadNetworkRecord,
) {
    val current = prefs[PreferencesRepository.KEY_BAD_NETWORKS] ?: "{}"
    // Unparseable stored JSON is replaced by an empty map, which drops any other records.
    val obj = try { JSONObject(current) } catch (e: Exception) { JSONObject() }
    // Stored as "markEpochMs,attempts".
    obj.put(fingerprint, "${record.markEpochMs},${record.attempts}")
    prefs[PreferencesRepository.KEY_BAD_NETWORKS] = obj.toString()
}
