package com.jalroren.vpn.ui.screens

import android.content.Context

import com.jalroren.vpn.data.PreferencesRepository

/**
 * Only the saved record is cleared here; no file is deleted.
 */
internal suspend fun clearPendingUpdate(prefs: PreferencesRepository, context: Context) {
    // APK не найден — сбрасываем отложенное обновление.
    prefs.setPendingUpdate(null)
    android.widget.Toast
        .makeText(context, "APK не найден, запустите проверку заново", android.widget.Toast.LENGTH_LONG)
        .show()
}
