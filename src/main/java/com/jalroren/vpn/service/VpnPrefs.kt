/*
 * Keeps the device UUID, activation code and relay host and port in one private SharedPreferences
 * file. Each getter and setter opens that file through the application context, so callers may
 * pass any Context.
 */
package com.jalroren.vpn.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Плоский SharedPreferences (без шифрования) для device_uuid, activation_code
 * и адреса relay.
 */
object VpnPrefs {
    private const val PREFS_NAME = "jalroren"
    private const val KEY_DEVICE_UUID = "device_uuid"
    private const val KEY_ACTIVATION_CODE = "activation_code"
    private const val KEY_RELAY_HOST = "relay_host"
    private const val KEY_RELAY_PORT = "relay_port"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Blank stored values read as null, so a UUID saved as "" counts as not set.
     */
    fun getDeviceUuid(context: Context): String? =
        prefs(context).getString(KEY_DEVICE_UUID, null)?.takeIf { it.isNotBlank() }

    fun setDeviceUuid(context: Context, uuid: String) {
        // apply() writes to disk in the background, but a following getDeviceUuid already sees the
        // new value.
        prefs(context).edit().putString(KEY_DEVICE_UUID, uuid).apply()
    }

    fun getActivationCode(context: Context): String? =
        prefs(context).getString(KEY_ACTIVATION_CODE, null)?.takeIf { it.isNotBlank() }

    fun setActivationCode(context: Context, code: String) {
        prefs(context).edit().putString(KEY_ACTIVATION_CODE, code).apply()
    }

    /**
     * A missing or blank host returns fallback; a stored " " yields fallback.
     */
    fun getRelayHost(context: Context, fallback: String): String =
        prefs(context).getString(KEY_RELAY_HOST, null)?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * Port has no blank check: a stored 0 is returned, and fallback is used only when the key is
     * absent.
     */
    fun getRelayPort(context: Context, fallback: Int): Int =
        prefs(context).getInt(KEY_RELAY_PORT, fallback)

    fun setRelay(context: Context, host: String, port: Int) {
        // Host and port share one editor, so apply() commits them together.
        prefs(context).edit()
            .putString(KEY_RELAY_HOST, host)
            .putInt(KEY_RELAY_PORT, port)
            .apply()
    }

    /** Полный сброс — стирает все сохранённые значения. */
    fun clear(context: Context) {
        // After clearing, the relay getters return their fallbacks and the UUID and code getters
        // return null.
        prefs(context).edit().clear().apply()
    }
}
