/*
 * Discards a downloaded update: removes its APK, clears the stored record and the ready
 * notification, then confirms.
 */
package com.jalroren.vpn.ui.screens

import android.content.Context
import android.widget.Toast

import com.jalroren.vpn.data.PendingUpdate
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.UpdateDownloadWorker

import java.io.File

internal suspend fun deletePendingUpdate(prefs: PreferencesRepository, context: Context, update: PendingUpdate) {
    // Any exception from the delete is swallowed so the steps below still run.
    runCatching { File(update.apkPath).delete() }
    prefs.setPendingUpdate(null)
    UpdateDownloadWorker.cancelReadyNotification(context)
    Toast.makeText(context, "Удалено", Toast.LENGTH_SHORT).show()
}
