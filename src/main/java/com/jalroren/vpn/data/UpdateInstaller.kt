/*
 * Fetches an update APK over HTTP into the app cache, checks its SHA-256 digest, and hands it to
 * the system installer through a FileProvider content URI. downloadAndLaunch runs the whole flow:
 * it creates the notification channel, reuses a cached file whose hash already matches, or else
 * calls downloadToFile with a callback that updates both the caller and a progress notification.
 * It then clears that notification and calls installApk. downloadToFile also works on its own,
 * retrying transport errors up to three times and deleting the file on a hash mismatch. The shared
 * OkHttpClient and one fixed notification id are the only state kept across calls.
 */
package com.jalroren.vpn.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.jalroren.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Downloads an update APK, verifies its SHA-256, and launches the system
 * installer intent.
 */
class UpdateInstaller(private val ctx: Context) {

    /**
     * One client serves every download. OkHttp's own connection retry is separate from the
     * three-attempt loop in downloadToFile.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)              // max idle gap between reads
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Downloads [info.url] into `cacheDir/updates/`, verifies the hash, opens the
     * install intent. Returns true if install intent was launched; false if
     * anything failed (bad hash, download error).
     */
    suspend fun downloadAndLaunch(
        info: UpdateInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): Boolean = withContext(Dispatchers.IO) {
        // The channel has to exist before notifyProgress posts to it.
        ensureProgressChannel()
        try {
            // The result of mkdirs is ignored. If the directory cannot be made, opening the file
            // later throws an IOException instead.
            val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
            // The name is keyed by info.code, so a later call for the same version finds the
            // earlier file.
            val apk = File(dir, "jalroren-vpn-${info.code}.apk")
            // A cached file is reused only if its hash matches exactly. Progress is then reported
            // once as complete, using info.size for both values.
            if (apk.exists() && sha256(apk) == info.sha256) {
                onProgress(info.size, info.size)
            } else {
                // info.size is passed as the total to use when the server sends no Content-Length.
                val downloaded = downloadToFile(info.url, info.sha256, info.size, apk) { d, t ->
                    onProgress(d, t)
                    notifyProgress(d, t)
                }
                // The notification is cleared whether the download succeeded or not.
                cancelProgressNotification()
                if (!downloaded) return@withContext false
            }
            // Exceptions thrown here, such as no matching activity or a FileProvider
            // misconfiguration, land in the catch and return false.
            installApk(ctx, apk)
            true
        } catch (e: Exception) {
            Log.w(TAG, "downloadAndLaunch failed", e)
            cancelProgressNotification()
            false
        }
    }

    /**
     * Downloads [url] → [target], verifies SHA-256 against [expectedSha256].
     * Does NOT touch the installer. Returns false on any failure.
     *
     * Total bytes are taken from the Content-Length HTTP response header;
     * [fallbackSize] is used as the total when that header is missing.
     */
    suspend fun downloadToFile(
        url: String,
        expectedSha256: String,
        fallbackSize: Long,
        target: File,
        onProgress: suspend (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): Boolean = withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        Log.i(TAG, "Downloading $url → ${target.absolutePath} ($fallbackSize bytes)")

        val req = Request.Builder().url(url).build()
        var lastError: IOException? = null
        var downloadOk = false
        // Only IOExceptions lead to another attempt. Non-2xx responses and a null body return
        // false at once.
        for (attempt in 0 until 3) {
            if (downloadOk) break
            try {
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "download http ${resp.code} (attempt ${attempt + 1}/3)")
                        // The non-local return leaves the whole function from inside use, which
                        // still closes the response.
                        return@withContext false  // HTTP error → fail immediately
                    }
                    val body = resp.body ?: run {
                        Log.w(TAG, "download body is null (attempt ${attempt + 1}/3)")
                        return@withContext false
                    }
                    // Prefer the server-reported Content-Length. Fall back to fallbackSize.
                    val total = resp.headers["Content-Length"]?.toLongOrNull() ?: fallbackSize
                    var downloaded = 0L
                    var lastUpdateMs = 0L
                    val buf = ByteArray(64 * 1024)
                    // outputStream truncates the file, so a retry rewrites it from byte zero
                    // instead of appending.
                    target.outputStream().use { sink ->
                        body.byteStream().use { src ->
                            while (true) {
                                val n = src.read(buf)
                                if (n < 0) break
                                sink.write(buf, 0, n)
                                downloaded += n
                                val now = System.currentTimeMillis()
                                // Because lastUpdateMs starts at 0, the first chunk always
                                // reports. With chunks at 100, 300 and 400 ms, reports go out at
                                // 100 and 400 ms.
                                if (now - lastUpdateMs > 250) {
                                    lastUpdateMs = now
                                    onProgress(downloaded, total)
                                }
                            }
                        }
                    }
                    // This final report makes sure the last byte count reaches the caller even if
                    // it fell inside the throttle window.
                    onProgress(downloaded, total)
                    downloadOk = true
                }
            } catch (e: IOException) {
                lastError = e
                Log.w(TAG, "download attempt ${attempt + 1}/3 failed: ${e.message}")
                // The waits are 2 s after the first failure and 4 s after the second; there is no
                // wait after the third.
                if (attempt < 2) delay(2_000L * (attempt + 1))
            }
        }
        if (!downloadOk) {
            Log.w(TAG, "download failed after 3 attempts", lastError)
            return@withContext false
        }

        // The hash is checked only after a complete transfer, against the lowercase hex produced
        // by sha256.
        val actual = sha256(target)
        if (actual != expectedSha256) {
            Log.w(TAG, "SHA-256 mismatch: expected $expectedSha256, got $actual")
            // A mismatching file is removed, so the cache check in downloadAndLaunch cannot pick
            // it up later.
            target.delete()
            return@withContext false
        }
        true
    }

    companion object {
        private const val TAG = "JalrorenUpdate"
        private const val CHANNEL_UPDATE = "update_download"
        private const val NOTIF_ID_DOWNLOAD = 2001

        /**
         * Fire ACTION_VIEW intent with FileProvider URI. Caller must already have
         * verified hash.
         */
        fun installApk(context: Context, apk: File) {
            // This must match the authority of a FileProvider registered for the app; otherwise
            // getUriForFile throws IllegalArgumentException.
            val authority = context.packageName + ".updates.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is required because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This lets the installer read the content URI without any file permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Reads the file in 8 KiB chunks and returns the digest as lowercase hex, two characters per
     * byte. Callers compare it with a plain string equality check.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { s ->
            val buf = ByteArray(8 * 1024)
            while (true) {
                val n = s.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // --- download progress notifications ---

    /**
     * Create the notification channel for download progress if not yet existing.
     * IMPORTANCE_LOW: shows in status bar but no sound / heads-up banner.
     */
    private fun ensureProgressChannel() {
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the channel already exists, it is left unchanged.
        if (mgr.getNotificationChannel(CHANNEL_UPDATE) != null) return
        val channel = NotificationChannel(
            CHANNEL_UPDATE,
            "Загрузка обновления",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Прогресс скачивания APK при OTA-обновлении"
            setShowBadge(false)
        }
        mgr.createNotificationChannel(channel)
    }

    /** Update the ongoing download notification. Called at most every 250ms during a download. */
    private fun notifyProgress(downloaded: Long, total: Long) {
        // For example, 30 MiB of 60 MiB gives 50. A total of zero or less shows 0, and the clamp
        // caps the value when more bytes arrive than the total announced.
        val percent = if (total > 0) ((100L * downloaded) / total).toInt().coerceIn(0, 100) else 0
        // Integer division truncates, so 1.9 MiB shows as 1.
        val mbDown = (downloaded / 1024 / 1024).toInt()
        val mbTotal = (total / 1024 / 1024).toInt()
        val notif = NotificationCompat.Builder(ctx, CHANNEL_UPDATE)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Загрузка обновления")
            .setContentText("$mbDown / $mbTotal МБ ($percent%)")
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // POST_NOTIFICATIONS permission may be denied — fail silently in that case.
        try {
            // Reusing the fixed id replaces the previous progress notification instead of stacking
            // new ones.
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID_DOWNLOAD, notif)
        } catch (e: SecurityException) {
            Log.w(TAG, "notify denied (POST_NOTIFICATIONS missing?)", e)
        }
    }

    private fun cancelProgressNotification() {
        // runCatching swallows any failure, so cleanup never throws into the caller's result path.
        runCatching { NotificationManagerCompat.from(ctx).cancel(NOTIF_ID_DOWNLOAD) }
    }
}
