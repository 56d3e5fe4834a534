/*
 * Downloads a JSON manifest on the IO dispatcher and returns an UpdateInfo only when an enabled
 * channel offers a versionCode above the caller's. The "stable" and "beta" entries go through
 * parseEntry, which drops any entry without a positive code or a url, before one candidate is
 * chosen. A failed HTTP status, a missing body, malformed JSON or a network error all yield null,
 * the same result as no update.
 */
package com.jalroren.vpn.data

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the update manifest and decides whether an APK upgrade is
 * available. Compares by versionCode integers.
 */
class UpdateChecker(private val ctx: Context) {

    /**
     * Shared by all calls on this checker; these timeouts bound how long a stalled server can hold
     * up a check.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun check(currentCode: Int, betaEnabled: Boolean): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(MANIFEST_URL).build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    Log.w(TAG, "manifest http ${r.code}")
                    // Returning from use still closes the response, and this null becomes check's
                    // result.
                    return@use null
                }
                val text = r.body?.string() ?: return@use null
                val root = JSONObject(text)

                val stable = root.optJSONObject("stable")?.let { parseEntry(it) }
                val beta   = root.optJSONObject("beta")?.let { parseEntry(it) }

                // Pick the highest versionCode among the *enabled* channels;
                // on a tie stable wins. With beta off only stable is considered.
                val candidate = if (!betaEnabled) stable
                                else listOfNotNull(stable, beta).maxByOrNull { it.code }

                // With current 40, stable 41 and beta 42, beta on gives 42, beta off gives 41, and
                // current 42 gives null.
                if (candidate == null || candidate.code <= currentCode) {
                    Log.i(TAG, "No update needed (current=$currentCode, latest=${candidate?.code}, beta=$betaEnabled)")
                    null
                } else {
                    Log.i(TAG, "Update available: ${candidate.code} (current=$currentCode, beta=$betaEnabled)")
                    candidate
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed", e)
            null
        }
    }

    private fun parseEntry(obj: JSONObject): UpdateInfo? {
        // The -1 default and the check below reject a missing or non-positive code; the other
        // fields fall back to empty strings or 0.
        val code = obj.optInt("code", -1)
        val name = obj.optString("name")
        val url  = obj.optString("url")
        val sha  = obj.optString("sha256")
        val size = obj.optLong("size", 0L)
        val log  = obj.optString("changelog")
        if (code <= 0 || url.isBlank()) return null
        return UpdateInfo(code, name, url, sha, size, log)
    }

    companion object {
        private const val TAG = "JalrorenUpdate"
        private const val MANIFEST_URL = "https://updates.example/manifest.json"
    }
}
