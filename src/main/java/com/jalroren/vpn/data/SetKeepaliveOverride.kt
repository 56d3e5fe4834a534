/*
 * Adds or replaces one fingerprint's keepalive value in a stored JSON object, keeping other
 * fingerprints' entries.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

/** @see PreferencesRepository.setKeepaliveOverride */
internal fun MutablePreferences.setKeepaliveOverride(fingerprint: String, value: Int) {
    val current = this[PreferencesRepository.KEY_KEEPALIVE_OVERRIDES] ?: "{}"
    // If the stored text does not parse, it is discarded, so only the new entry is kept.
    val obj = try {
        JSONObject(current)
    } catch (e: Exception) {
        JSONObject()
    }
    obj.put(fingerprint, value)
    this[PreferencesRepository.KEY_KEEPALIVE_OVERRIDES] = obj.toString()
}
