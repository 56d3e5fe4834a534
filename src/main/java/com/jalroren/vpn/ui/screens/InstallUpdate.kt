package com.jalroren.vpn.ui.screens

import android.content.Context

import com.jalroren.vpn.data.UpdateInfo

internal suspend fun installUpdate(context: Context, toInstall: UpdateInfo) {
    val installer = com.jalroren.vpn.data.UpdateInstaller(context)
    // Only a false result is reported; success shows nothing here.
    val ok = installer.downloadAndLaunch(toInstall)
    if (!ok) {
        android.widget.Toast
            .makeText(context, "Не удалось скачать обновление", android.widget.Toast.LENGTH_LONG)
            .show()
    }
}
