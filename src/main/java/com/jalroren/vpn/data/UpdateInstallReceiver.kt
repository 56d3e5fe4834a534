package com.jalroren.vpn.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Receives button taps from the "Update ready" notification:
 * install the downloaded APK or dismiss the notification.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "JalrorenUpdateReceiver"
        const val ACTION_INSTALL = "com.jalroren.vpn.UPDATE_INSTALL"
        const val ACTION_DISMISS = "com.jalroren.vpn.UPDATE_DISMISS"
        const val EXTRA_APK_PATH = "apk_path"
        private const val NOTIF_ID_READY = 2051
    }

    /**
     * Actions other than the two constants are only logged.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_INSTALL  -> handleInstall(context, intent)
            ACTION_DISMISS  -> handleDismiss(context)
            else            -> Log.w(TAG, "Unknown action ${intent.action}")
        }
    }

    private fun handleInstall(context: Context, intent: Intent) {
        // The pending update in preferences is the primary source for the
        // APK path; the intent extra is only a fallback when it is blank.
        val prefs = PreferencesRepository(context)
        // Waits for the first stored value because the pending update decides every later step.
        val pending = runBlocking {
            prefs.pendingUpdate.first()
        }
        // Without a pending update the notification is stale, so it is removed.
        if (pending == null) {
            Log.w(TAG, "ACTION_INSTALL: pending update is null, dropping")
            UpdateDownloadWorker.cancelReadyNotification(context)
            return
        }
        // If both sources are blank, File("") does not exist and the missing-file branch below
        // clears the pending update.
        val apkPath = pending.apkPath.ifBlank {
            intent.getStringExtra(EXTRA_APK_PATH) ?: ""
        }
        val apk = File(apkPath)
        if (!apk.exists()) {
            Log.w(TAG, "ACTION_INSTALL: apk file missing at $apkPath, clearing pending")
            // Cleared so that later taps do not retry a file that is gone.
            runBlocking { prefs.setPendingUpdate(null) }
            UpdateDownloadWorker.cancelReadyNotification(context)
            return
        }
        Log.i(TAG, "ACTION_INSTALL: launching installer for ${apk.absolutePath}")
        // If the launch fails, the notification and pending update stay, so the user can tap
        // again.
        try {
            UpdateInstaller.installApk(context, apk)
            // Drop the ready notification once the installer is launched.
            NotificationManagerCompat.from(context).cancel(NOTIF_ID_READY)
        } catch (e: Exception) {
            Log.w(TAG, "ACTION_INSTALL: installApk failed", e)
        }
    }

    private fun handleDismiss(context: Context) {
        Log.i(TAG, "ACTION_DISMISS: cancelling notification")
        UpdateDownloadWorker.cancelReadyNotification(context)
    }
}
