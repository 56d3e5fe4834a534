/*
 * Removes one fingerprint's record from the stored JSON map of bad networks.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal fun clearBadNetwork(prefs: MutablePreferences, fingerprint: String) {
    // Missing or unparseable JSON, or an unknown fingerprint, returns without writing anything.
    val current = prefs[PreferencesRepository.KEY_BAD_NETWORKS] ?: return
    val obj = try { JSONObject(current) } catch (e: Exception) { return }
    if (!obj.has(fingerprint)) return
    obj.remove(fingerprint)
    prefs[PreferencesRepository.KEY_BAD_NETWORKS] = obj.toString()
}
