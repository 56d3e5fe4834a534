/*
 * Holds a split-tunnel policy and converts it to and from JSON with snake_case keys. The String
 * overload of fromJson parses the text and passes the object to the JSONObject overload, and
 * neither overload throws: any failure gives null. Absent keys fall back to the same defaults as
 * the constructor. toJson writes every field under the keys fromJson reads, so its output can be
 * parsed back.
 */
package com.jalroren.vpn.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Бандл политики split-tunnel.
 *
 * splitMode по умолчанию — "Manual".
 *
 * bypassSubnets/bypassDomains — подсети и домены в обход туннеля
 * (домены хранятся обрезанными и в нижнем регистре).
 * userBypassSubnets — пользовательские подсети в обход туннеля.
 * builtin_shadowing_enabled — флаг встроенного shadowing, по умолчанию true.
 */
data class PolicyBundle(
    val policyVersion: Long = 0L,
    val splitMode: String = "Manual",
    val bypassSubnets: List<String> = emptyList(),
    val bypassDomains: List<String> = emptyList(),
    val userBypassSubnets: List<String> = emptyList(),
    val builtin_shadowing_enabled: Boolean = true,
) {

    companion object {
        /** Парсит JSON бандла. Возвращает null при пустом вводе или любой ошибке. */
        fun fromJson(text: String?): PolicyBundle? {
            if (text.isNullOrBlank()) return null
            return try {
                fromJson(JSONObject(text))
            } catch (_: Exception) {
                null
            }
        }

        fun fromJson(obj: JSONObject): PolicyBundle? {
            return try {
                // Missing or non-array keys become empty lists. Domains are also lowercased, so ["
                // Example.COM ", ""] becomes ["example.com"]. Subnets are only trimmed and keep
                // their case.
                PolicyBundle(
                    bypassSubnets     = obj.optJSONArray("bypass_subnets").asStringList(),
                    bypassDomains     = obj.optJSONArray("bypass_domains")
                        .asStringList().map { it.trim().lowercase() }.filter { it.isNotEmpty() },
                    userBypassSubnets = obj.optJSONArray("user_bypass_subnets").asStringList(),
                    policyVersion     = obj.optLong("policy_version", 0L),
                    splitMode         = obj.optString("split_mode", "Manual"),
                    builtin_shadowing_enabled = obj.optBoolean("builtin_shadowing_enabled", true),
                )
            } catch (_: Exception) { null }
        }

        /**
         * A null receiver, meaning the key is absent or is not an array, yields an empty list.
         * Elements are read with optString, so non-string entries such as numbers arrive as their
         * text form. Entries that are blank after trimming are dropped.
         */
        private fun JSONArray?.asStringList(): List<String> {
            if (this == null) return emptyList()
            return (0 until length())
                .map { optString(it, "") }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
    }

    /**
     * Each list is copied into a new JSONArray in its current order. Domains are written exactly
     * as stored, without lowercasing them again.
     */
    fun toJson(): String {
        val arrSubnets = JSONArray()
        bypassSubnets.forEach { arrSubnets.put(it) }
        val arrDomains = JSONArray()
        bypassDomains.forEach { arrDomains.put(it) }
        val arrUserSubnets = JSONArray()
        userBypassSubnets.forEach { arrUserSubnets.put(it) }
        return JSONObject().apply {
            put("policy_version", policyVersion)
            put("split_mode", splitMode)
            put("bypass_subnets", arrSubnets)
            put("bypass_domains", arrDomains)
            put("user_bypass_subnets", arrUserSubnets)
            put("builtin_shadowing_enabled", builtin_shadowing_enabled)
        }.toString()
    }
}
