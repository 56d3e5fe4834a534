/*
 * Holds one tunnel configuration as an immutable value and converts it to and from a flat JSON
 * object whose keys match the property names. toJson writes every field, with the two lists as
 * JSON arrays. fromJson reads them back, fills in defaults for missing keys and returns null for
 * blank or unparseable text. Output of toJson therefore reads back to an equal value unless a list
 * held empty strings.
 */
package com.jalroren.vpn.data

import org.json.JSONArray
import org.json.JSONObject

data class WgConfig(
    val privateKey: String,
    val address: String,
    val dns: List<String>,
    val mtu: Int,
    val peerPublicKey: String,
    val peerEndpoint: String,
    val peerAllowedIPs: List<String>,
    val persistentKeepalive: Int,
    val obfuscationJc: Int,
    val obfuscationJmin: Int,
    val obfuscationJmax: Int,
    val obfuscationS1: Int,
    val obfuscationS2: Int,
    val obfuscationH1: Long,
    val obfuscationH2: Long,
    val obfuscationH3: Long,
    val obfuscationH4: Long,
) {
    /**
     * Builds a new JSONObject on each call and serializes it compactly. The list fields become
     * JSONArrays so that fromJson's arr helper can read them back.
     */
    fun toJson(): String = JSONObject().apply {
        put("privateKey", privateKey)
        put("address", address)
        put("dns", JSONArray(dns))
        put("mtu", mtu)
        put("peerPublicKey", peerPublicKey)
        put("peerEndpoint", peerEndpoint)
        put("peerAllowedIPs", JSONArray(peerAllowedIPs))
        put("persistentKeepalive", persistentKeepalive)
        put("obfuscationJc", obfuscationJc)
        put("obfuscationJmin", obfuscationJmin)
        put("obfuscationJmax", obfuscationJmax)
        put("obfuscationS1", obfuscationS1)
        put("obfuscationS2", obfuscationS2)
        put("obfuscationH1", obfuscationH1)
        put("obfuscationH2", obfuscationH2)
        put("obfuscationH3", obfuscationH3)
        put("obfuscationH4", obfuscationH4)
    }.toString()

    companion object {
        fun fromJson(json: String?): WgConfig? {
            // Null, empty or whitespace-only input yields null before any parsing is tried.
            if (json.isNullOrBlank()) return null
            return try {
                val o = JSONObject(json)
                // Reads a string array, dropping empty entries; a missing key gives an empty list
                fun arr(key: String): List<String> = o.optJSONArray(key)
                    ?.let { a -> (0 until a.length()).map { a.optString(it, "") }.filter { it.isNotEmpty() } }
                    ?: emptyList()
                // Missing or non-numeric keys fall back: strings to empty, mtu to 1280,
                // persistentKeepalive to 25 and the remaining numbers to 0. So "{}" gives a config
                // with empty strings, not null.
                WgConfig(
                    privateKey = o.optString("privateKey", ""),
                    address = o.optString("address", ""),
                    dns = arr("dns"),
                    mtu = o.optInt("mtu", 1280),
                    peerPublicKey = o.optString("peerPublicKey", ""),
                    peerEndpoint = o.optString("peerEndpoint", ""),
                    peerAllowedIPs = arr("peerAllowedIPs"),
                    persistentKeepalive = o.optInt("persistentKeepalive", 25),
                    obfuscationJc = o.optInt("obfuscationJc", 0),
                    obfuscationJmin = o.optInt("obfuscationJmin", 0),
                    obfuscationJmax = o.optInt("obfuscationJmax", 0),
                    obfuscationS1 = o.optInt("obfuscationS1", 0),
                    obfuscationS2 = o.optInt("obfuscationS2", 0),
                    obfuscationH1 = o.optLong("obfuscationH1", 0),
                    obfuscationH2 = o.optLong("obfuscationH2", 0),
                    obfuscationH3 = o.optLong("obfuscationH3", 0),
                    obfuscationH4 = o.optLong("obfuscationH4", 0),
                )
            } catch (e: Exception) {
                // Any exception, such as malformed JSON or a top-level array, returns null just as
                // blank input does, so callers cannot tell these cases apart.
                null
            }
        }
    }
}
