/*
 * Downloads and launches an update through UpdateInstaller and mirrors byte progress into a
 * Compose state that drives the progress dialog. If the installer returns false, a long toast
 * reports the failure.
 */
package com.jalroren.vpn

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalroren.vpn.data.UpdateInfo
import com.jalroren.vpn.data.UpdateInstaller

internal suspend fun installUpdate(context: Context, toInstall: UpdateInfo, downloadProgress: MutableState<Pair<Long, Long>?>) {
    val installer = UpdateInstaller(context)
    val result = try {
        installer.downloadAndLaunch(toInstall) { done, total ->
            downloadProgress.value = done to total
        }
    } catch (t: Throwable) {
        // Clearing the state on failure too closes the progress dialog, which cannot be dismissed;
        // the error, cancellation included, is then rethrown.
        downloadProgress.value = null
        throw t
    }
    downloadProgress.value = null
    if (!result) {
        Toast.makeText(context,
            "Не удалось скачать обновление",
            Toast.LENGTH_LONG).show()
    }
}
