/*
 * Stores a downloaded update that is waiting to be installed as a JSON string and reads it back.
 * toJson writes all five fields under their property names. fromJson returns null for blank input,
 * malformed JSON or an unusable record, so callers get either a usable record or nothing.
 */
package com.jalroren.vpn.data

import org.json.JSONObject

/** Запись о загруженном, ожидающем установки обновлении. */
data class PendingUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkPath: String,
    val sha256: String,
    val downloadEpochMs: Long,
) {
    fun toJson(): String {
        return JSONObject().apply {
            put("versionCode", versionCode)
            put("versionName", versionName)
            put("apkPath", apkPath)
            put("sha256", sha256)
            put("downloadEpochMs", downloadEpochMs)
        }.toString()
    }

    companion object {
        fun fromJson(json: String?): PendingUpdate? {
            if (json.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(json)
                val p = PendingUpdate(
                    versionCode = obj.optInt("versionCode", -1),
                    versionName = obj.optString("versionName"),
                    apkPath = obj.optString("apkPath"),
                    sha256 = obj.optString("sha256"),
                    downloadEpochMs = obj.optLong("downloadEpochMs", 0L),
                )
                // Missing keys give versionCode -1 and an empty apkPath, so either key being
                // absent rejects the record; for example {"versionCode":5} yields null.
                if (p.versionCode > 0 && p.apkPath.isNotBlank()) p else null
            } catch (e: Exception) {
                null
            }
        }
    }
}
