package com.jalroren.vpn.service

import android.content.Context
import android.util.Log

import com.jalroren.vpn.data.BuildVersion
import com.jalroren.vpn.data.DeviceObservability
import com.jalroren.vpn.data.PolicyBundle

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Split-tunnel policy calls to the control plane (same host as `/v1/activate`). Both are blocking,
 * for the IO dispatcher; failures are logged and never thrown.
 */
object PolicyClient {

    private const val TAG = "JalrorenPolicy"
    private const val POLICY_URL = "http://203.0.113.10:8082/v1/policy"
    private const val USER_DOMAINS_URL = "http://203.0.113.10:8082/v1/policy/user-domains"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /** Sends the user's excluded domains for [uuid]. */
    fun postUserDomains(uuid: String, domains: Set<String>, context: Context) {
        val payload = JSONObject().apply {
            put("device_uuid", uuid)
            put("domains", JSONArray(domains.sorted()))
        }
        val req = request(context, USER_DOMAINS_URL)
            .post(payload.toString().toRequestBody(JSON))
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) Log.i(TAG, "user domains sent (${domains.size})")
                else Log.w(TAG, "user domains http ${resp.code}")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "user domains failed: ${t.message}")
        }
    }

    /** The policy for [uuid] (the general one without it); null on any failure. */
    fun fetch(uuid: String?, context: Context): PolicyBundle? {
        val url = POLICY_URL.toHttpUrl().newBuilder()
            .apply { if (uuid != null) addQueryParameter("device_uuid", uuid) }
            .build()
        return try {
            http.newCall(request(context, url.toString()).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    Log.w(TAG, "policy http ${resp.code}")
                    null
                } else {
                    PolicyBundle.fromJson(text)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "policy fetch failed: ${t.message}")
            null
        }
    }

    private fun request(context: Context, url: String): Request.Builder {
        val builder = Request.Builder().url(url).header("X-App-Version", BuildVersion.header)
        DeviceObservability.headers(context).forEach { (k, v) -> builder.header(k, v) }
        return builder
    }
}
