/*
 * Downloads and launches the given update, showing a long toast only when downloadAndLaunch
 * returns false.
 */
package com.jalroren.vpn.ui.screens

import android.content.Context
import android.widget.Toast

import com.jalroren.vpn.data.UpdateInfo
import com.jalroren.vpn.data.UpdateInstaller

internal suspend fun installUpdate(context: Context, toInstall: UpdateInfo) {
    if (!UpdateInstaller(context).downloadAndLaunch(toInstall)) {
        Toast
            .makeText(context, "Не удалось скачать обновление", Toast.LENGTH_LONG)
            .show()
    }
}
