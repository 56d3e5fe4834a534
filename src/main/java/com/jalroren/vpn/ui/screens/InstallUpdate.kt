package com.jalroren.vpn.ui.screens

import android.content.Context

import com.jalroren.vpn.data.UpdateInfo

internal suspend fun installUpdate(context: Context, toInstall: UpdateInfo) {
    // Only a false result is reported; success shows nothing here.
    if (!com.jalroren.vpn.data.UpdateInstaller(context).downloadAndLaunch(toInstall)) {
        android.widget.Toast
            .makeText(context, "Не удалось скачать обновление", android.widget.Toast.LENGTH_LONG)
            .show()
    }
}
