/*
 * Parses each Preferences snapshot's stored keep-alive override JSON into a name-to-int map and
 * emits it downstream, one map per snapshot.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class KeepAliveOverridesCollector(
    private val downstream: FlowCollector<Map<String, Int>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[PreferencesRepository.KEY_KEEPALIVE_OVERRIDES] ?: "{}"
        // A missing key and malformed JSON both yield an empty map, and values that optInt cannot
        // convert become 0.
        val parsed: Map<String, Int> = try {
            val obj = JSONObject(json)
            obj.keys().asSequence().associateWith { obj.optInt(it, 0) }
        } catch (e: Exception) {
            emptyMap()
        }
        downstream.emit(parsed)
    }
}
