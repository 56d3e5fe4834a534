/*
 * Forgets the stored pending update when its APK is missing and tells the user to run the check
 * again.
 */
package com.jalroren.vpn.ui.screens

import android.content.Context
import android.widget.Toast

import com.jalroren.vpn.data.PreferencesRepository

internal suspend fun clearPendingUpdate(prefs: PreferencesRepository, context: Context) {
    // APK не найден — сбрасываем отложенное обновление.
    prefs.setPendingUpdate(null)
    Toast
        .makeText(context, "APK не найден, запустите проверку заново", Toast.LENGTH_LONG)
        .show()
}
