package com.jalroren.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Device-side helpers that build the `X-Network-Type` / `X-Carrier` /
 * `X-Android-Sdk` / `X-Locale` / `X-Timezone` request headers.
 */
object DeviceObservability {

    private const val TAG = "JalrorenObservability"

    /**
     * Bucketed active-network transport. Wi-Fi wins on a dual-homed
     * device; only fall through to cellular when wifi is absent.
     */
    fun networkType(ctx: Context): String? = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            null
        } else {
            val net: Network? = cm.activeNetwork
            // No active network yields "none", which is still sent; null means the lookup failed
            // and the header is omitted.
            if (net == null) {
                "none"
            } else {
                val caps = cm.getNetworkCapabilities(net)
                if (caps == null) {
                    "none"
                } else when {
                    // Branch order sets precedence, so "vpn" appears only without Wi-Fi, cellular
                    // or ethernet transport.
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    else -> "other"
                }
            }
        }
    } catch (t: Throwable) {
        // Any failure only drops this header, so building the header map never throws from here.
        Log.w(TAG, "networkType failed: ${t.javaClass.simpleName} ${t.message}")
        null
    }

    /**
     * Operator name, only when [networkType] is `"cellular"`;
     * null otherwise.
     */
    fun carrier(ctx: Context): String? = try {
        // This repeats the transport lookup, which can differ from the value used for
        // X-Network-Type.
        if (networkType(ctx) != "cellular") null
        else {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Blank operator names are dropped and long ones are cut to 64 characters.
            tm?.networkOperatorName?.trim()?.takeIf { it.isNotEmpty() }?.take(64)
        }
    } catch (t: Throwable) {
        Log.w(TAG, "carrier failed: ${t.javaClass.simpleName} ${t.message}")
        null
    }

    /** Android SDK int, sent as `X-Android-Sdk`. */
    fun androidSdk(): Int = Build.VERSION.SDK_INT

    /** BCP-47 device locale tag, e.g. `"en-US"`. */
    fun locale(): String? = try {
        Locale.getDefault().toLanguageTag().takeIf { it.isNotBlank() }?.take(64)
    } catch (t: Throwable) {
        Log.w(TAG, "locale failed: ${t.javaClass.simpleName} ${t.message}")
        null
    }

    /** IANA TZ id, e.g. `"America/New_York"`. */
    fun timezone(): String? = try {
        TimeZone.getDefault().id?.takeIf { it.isNotBlank() }?.take(64)
    } catch (t: Throwable) {
        Log.w(TAG, "timezone failed: ${t.javaClass.simpleName} ${t.message}")
        null
    }

    /**
     * Header map keyed by canonical case. Empty / failed lookups are
     * simply omitted.
     */
    fun headers(ctx: Context): Map<String, String> = LinkedHashMap<String, String>(5).apply {
        networkType(ctx)?.let { put("X-Network-Type", it) }
        carrier(ctx)?.let { put("X-Carrier", it) }
        // Always present, unlike the other headers.
        put("X-Android-Sdk", androidSdk().toString())
        locale()?.let { put("X-Locale", it) }
        timezone()?.let { put("X-Timezone", it) }
    }
}
