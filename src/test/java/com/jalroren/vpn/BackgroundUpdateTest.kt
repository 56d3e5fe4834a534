/*
 * Exercises the background update path outside the UI. The download worker is run directly, and
 * the notification's buttons are driven by handing their broadcasts to UpdateInstallReceiver. One
 * test walks the sequence: unique work enqueued at start, a download recorded as the pending
 * update, install from the notification, a rerun with the file still on disk, a rerun after
 * deletion, dismissal, and install with the file gone.
 */
package com.jalroren.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.jalroren.vpn.data.UpdateDownloadWorker
import com.jalroren.vpn.data.UpdateInstallReceiver
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackgroundUpdateTest : AppTest() {

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * doWork runs through io, off the main thread, bypassing WorkManager's scheduling.
     */
    private fun runWorker(): ListenableWorker.Result =
        io { TestListenableWorkerBuilder<UpdateDownloadWorker>(app).build().doWork() }

    /** Delivers a notification button's broadcast to the receiver, as the system does. */
    private fun tap(action: Notification.Action) =
        UpdateInstallReceiver().onReceive(app, shadowOf(action.actionIntent).savedIntent)

    @Test
    fun workerDownloadsThenTheNotificationInstallsOrIsDismissed() {
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("jalroren-update-check").get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)

        // 120,000 bytes of a fixed pattern (each index times 7, cut to a byte), so a byte-for-byte
        // compare catches a short or altered download.
        val apk = ByteArray(120_000) { (it * 7).toByte() }
        servers.updates.publish("stable", 161, "0.2.5", apk)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val pending = io { prefs.pendingUpdate.first() }!!
        assertEquals(161, pending.versionCode)
        assertTrue(File(pending.apkPath).readBytes().contentEquals(apk))
        val ready = notifications.allNotifications.single()

        // The first action installs: an APK-typed activity starts and the notification is removed.
        tap(ready.actions[0])
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        assertTrue(notifications.allNotifications.isEmpty())

        // While the APK is still on disk, a rerun does not fetch it again: one request in total.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, servers.requestsTo("/apk/jalroren-vpn-161.apk").size)

        File(pending.apkPath).delete()
        // With the file gone the worker succeeds and posts a fresh notification; its second action
        // dismisses it.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        tap(notifications.allNotifications.single().actions[1])
        assertTrue(notifications.allNotifications.isEmpty())

        // Tapping install on the earlier notification after deletion clears the pending record and
        // starts no activity.
        File(pending.apkPath).delete()
        tap(ready.actions[0])
        assertNull(io { prefs.pendingUpdate.first() })
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
