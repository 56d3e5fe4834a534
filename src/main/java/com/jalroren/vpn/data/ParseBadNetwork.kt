/*
 * Decodes one "mark,attempts" string entry into a fingerprint-keyed BadNetworkRecord, or null.
 */
package com.jalroren.vpn.data

import org.json.JSONObject

internal fun parseBadNetwork(obj: JSONObject, k: String): Pair<String, BadNetworkRecord>? {
    val raw = obj.optString(k, "")
    // With limit 2, "5,3,1" splits into "5" and "3,1", so attempts parsing fails and null is
    // returned.
    val parts = raw.split(',', limit = 2)
    if (parts.size != 2) return null
    val mark = parts[0].toLongOrNull() ?: return null
    val attempts = parts[1].toIntOrNull() ?: return null
    return k to BadNetworkRecord(markEpochMs = mark, attempts = attempts)
}
