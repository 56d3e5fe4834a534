package com.jalroren.vpn.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.jalroren.vpn.BuildConfig
import com.jalroren.vpn.JalrorenApp
import com.jalroren.vpn.MainActivity
import com.jalroren.vpn.R
import com.jalroren.vpn.diagnostics.AutoUploadGate
import com.jalroren.vpn.service.VpnPrefs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Uploads the app's logs (the persistent log file or a logcat snapshot) to the diagnostics
 * server. Also handles automatic uploads via [autoUploadIfAllowed] / [autoUploadIfAllowedSync].
 */
class LogUploader(private val ctx: Context) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Callers get either the server-reported filename and size or a user-facing message in
     * Russian; captureAndUpload never throws.
     */
    sealed class Result {
        data class Success(val filename: String, val sizeBytes: Int) : Result()
        data class Failure(val message: String) : Result()
    }

    suspend fun captureAndUpload(): Result = withContext(Dispatchers.IO) {
        try {
            // If persistent logging is on AND we have a live JalrorenApp reference, prefer
            // dumping the whole on-device buffer. Otherwise fall back to a
            // `logcat -d -t 10000` snapshot.
            val prefs = PreferencesRepository(ctx)
            val persistentOn = prefs.persistentLoggingEnabled.first()
            val app = ctx.applicationContext as? JalrorenApp

            // The return@withContext calls inside this block leave captureAndUpload entirely, not
            // just the block.
            val (bytes, logType) = run {
                val persisted = if (persistentOn && app != null) {
                    runCatching { app.logCapture.gzippedContent() }.getOrNull()
                } else null
                // An empty persistent dump counts as absent, so it falls back to the snapshot; a
                // throwing dump does too, because runCatching turns it into null.
                if (persisted != null && persisted.isNotEmpty()) {
                    Log.i(TAG, "uploading persistent log: ${persisted.size} bytes (gzipped)")
                    persisted to LOG_TYPE_PERSISTENT
                } else {
                    val raw = captureOwnLogcat()
                        ?: return@withContext Result.Failure("Не удалось прочитать logcat")
                    if (raw.isEmpty()) return@withContext Result.Failure("Лог пустой")
                    val gz = gzip(raw)
                    Log.i(TAG, "uploading snapshot log: ${gz.size} bytes (gzipped), persistentOn=$persistentOn")
                    gz to LOG_TYPE_SNAPSHOT
                }
            }

            val deviceUuid = VpnPrefs.getDeviceUuid(ctx) ?: "unknown"
            val appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

            val body = bytes.toRequestBody("application/octet-stream".toMediaType())
            val req = Request.Builder()
                .url(UPLOAD_URL)
                .post(body)
                .header("X-Device-Uuid", deviceUuid)
                .header("X-App-Version", appVersion)
                .header("X-Log-Type", logType)
                .build()

            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    Log.w(TAG, "upload http ${resp.code}: $text")
                    return@withContext Result.Failure("Сервер ответил ${resp.code}")
                }
                // A 2xx body that is not JSON makes this throw. The Throwable branch below then
                // reports it as a generic error.
                val json = JSONObject(text)
                val ok = json.optBoolean("ok", false)
                val filename = json.optString("filename")
                // If the server omits "size", the number of gzipped bytes sent is reported
                // instead.
                val size = json.optInt("size", bytes.size)
                if (ok && filename.isNotEmpty()) {
                    Log.i(TAG, "uploaded $size bytes -> $filename (type=$logType)")
                    Result.Success(filename = filename, sizeBytes = size)
                } else {
                    Result.Failure("Неожиданный ответ сервера")
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "upload failed", e)
            Result.Failure("Сетевая ошибка: ${e.message ?: e.javaClass.simpleName}")
        } catch (t: Throwable) {
            Log.w(TAG, "upload threw", t)
            Result.Failure("Ошибка: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    private fun captureOwnLogcat(): ByteArray? {
        return try {
            val pid = android.os.Process.myPid().toString()
            val proc = ProcessBuilder(
                "logcat", "-d", "-t", "10000", "-v", "time",
                "--pid=$pid", "*:V",
            )
                .redirectErrorStream(true)
                .start()
            val out = proc.inputStream.readBytes()
            // The output has already been read to EOF, and -d makes logcat exit after dumping.
            // This wait only reaps the process, and its result is not checked.
            proc.waitFor(5, TimeUnit.SECONDS)
            out
        } catch (t: Throwable) {
            Log.w(TAG, "logcat exec failed", t)
            null
        }
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        // The initial capacity guesses about 4:1 compression, e.g. 400_000 raw bytes start with a
        // 100_000-byte buffer. The buffer grows if needed.
        val baos = ByteArrayOutputStream(bytes.size / 4)
        GZIPOutputStream(baos).use { it.write(bytes) }
        return baos.toByteArray()
    }

    /**
     * Suspend variant — uploads the last [AUTO_UPLOAD_TAIL_BYTES] of the on-device log file
     * (gzipped) when preconditions are met (persistent-logging preference ON +
     * [AutoUploadGate.tryClaim] returned true in the caller). Best-effort: exceptions
     * inside are caught and the call returns false rather than throwing.
     */
    private suspend fun doAutoUpload(reason: String, claimMs: Long): Boolean =
        withContext(Dispatchers.IO) {
            // Every early exit before the request is sent releases this call's gate claim. Once
            // the request is attempted, the claim is kept whatever the outcome.
            val app = ctx.applicationContext as? JalrorenApp ?: run {
                AutoUploadGate.releaseIfMatches(claimMs)
                return@withContext false
            }

            // Persistent-logging precondition — auto-upload only makes sense when we
            // actually have a streaming file to dump. A failed prefs read counts as OFF.
            val prefs = PreferencesRepository(ctx)
            // A failed read counts as OFF here, unlike the autoUploadEnabled read, where a failure
            // counts as ON.
            val persistentOn = try {
                prefs.persistentLoggingEnabled.first()
            } catch (e: Throwable) {
                false
            }
            if (!persistentOn) {
                Log.i(TAG, "autoUpload skipped: persistent_logging OFF (reason=$reason)")
                AutoUploadGate.releaseIfMatches(claimMs)
                return@withContext false
            }

            val rawTailBytes = try {
                // This is the uncompressed size sent in X-Log-Tail-Bytes. A 2 MB file gives 512000
                // and a 100 KB file gives 100 KB. If the size can't be read, the cap is reported.
                minOf(app.logCapture.fileSize(), AUTO_UPLOAD_TAIL_BYTES)
            } catch (e: Throwable) { AUTO_UPLOAD_TAIL_BYTES }

            val gzipped = try {
                // The tail is read separately from the size above, so the two values come from
                // distinct reads of the file.
                app.logCapture.gzippedContentTail(AUTO_UPLOAD_TAIL_BYTES)
            } catch (t: Throwable) {
                Log.w(TAG, "autoUpload: tail read failed (reason=$reason)", t); null
            }

            if (gzipped == null || gzipped.isEmpty()) {
                Log.i(TAG, "autoUpload skipped: log tail empty (reason=$reason)")
                AutoUploadGate.releaseIfMatches(claimMs)
                return@withContext false
            }

            val deviceUuid = VpnPrefs.getDeviceUuid(ctx) ?: "unknown"
            val appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
            val body = gzipped.toRequestBody("application/octet-stream".toMediaType())
            val req = Request.Builder()
                .url(UPLOAD_URL)
                .post(body)
                .header("X-Device-Uuid", deviceUuid)
                .header("X-App-Version", appVersion)
                .header("X-Log-Type", LOG_TYPE_PERSISTENT)
                .header("X-Log-Tail-Bytes", rawTailBytes.toString())
                .header("X-Auto-Upload-Reason", reason)
                .build()

            try {
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "Auto-upload http ${resp.code} (reason=$reason)")
                        // Soft-fail: don't reset the gate.
                        false
                    } else {
                        Log.i(TAG, "Auto-upload ok: reason=$reason, size=${gzipped.size}B")
                        // The notification is posted only after a 2xx response.
                        postSilentNotification(reason, gzipped.size)
                        true
                    }
                }
            } catch (e: IOException) {
                // Network failures also keep the gate claim, like non-2xx responses.
                Log.w(TAG, "Auto-upload network fail (reason=$reason): ${e.message}")
                false
            } catch (t: Throwable) {
                Log.w(TAG, "Auto-upload threw (reason=$reason)", t)
                false
            }
        }

    /**
     * Posts a low-priority notification on a dedicated channel. Best-effort: any
     * exception is caught and logged, and the upload itself still counts as successful.
     */
    private fun postSilentNotification(reason: String, sizeBytes: Int) {
        try {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            // The channel is created only once. An existing channel keeps its current settings,
            // including any the user changed.
            if (mgr.getNotificationChannel(AUTO_UPLOAD_CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    AUTO_UPLOAD_CHANNEL_ID,
                    "Авто-отправка диагностики",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Тихая нотификация при автоматической отправке логов на сервер"
                    setShowBadge(false)
                }
                mgr.createNotificationChannel(ch)
            }
            val tapIntent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
            // required for PendingIntents from Android 12 on.
            val pi = PendingIntent.getActivity(
                ctx, 0, tapIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notif = NotificationCompat.Builder(ctx, AUTO_UPLOAD_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Диагностика отправлена")
                .setContentText("Причина: $reason (${sizeBytes / 1024} КБ)")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            // The fixed ID makes each auto-upload replace the previous notification instead of
            // stacking.
            mgr.notify(AUTO_UPLOAD_NOTIFICATION_ID, notif)
        } catch (t: Throwable) {
            // Non-critical: upload already succeeded, only the user-facing notification missed.
            Log.d(TAG, "postSilentNotification failed (non-critical): ${t.message}")
        }
    }

    companion object {
        private const val TAG = "JalrorenLogUpload"
        private const val UPLOAD_URL = "https://diagnostics.example/upload/logs"
        private const val LOG_TYPE_PERSISTENT = "persistent-file"
        private const val LOG_TYPE_SNAPSHOT = "snapshot"

        @Volatile
        private var instance: LogUploader? = null

        fun get(ctx: Context): LogUploader {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                val u = LogUploader(ctx.applicationContext)
                instance = u
                return u
            }
        }

        // ─── Auto-upload constants ────────────────────────────────────────────
        /** Notification channel id for the silent auto-upload notification. */
        private const val AUTO_UPLOAD_CHANNEL_ID = "auto_diagnostic_upload"
        private const val AUTO_UPLOAD_NOTIFICATION_ID = 2042

        /** Size of the log-file tail sent by auto-upload. */
        private const val AUTO_UPLOAD_TAIL_BYTES = 512_000L

        /** Connect and read timeout for the synchronous upload path. */
        private const val SYNC_UPLOAD_TIMEOUT_MS = 1500

        /**
         * Suspending auto-upload of the log tail with **best-effort** semantics:
         *
         * 1. Check `PreferencesRepository.autoUploadEnabled` — bail if OFF (a failed
         *    read counts as ON).
         * 2. [AutoUploadGate.tryClaim] — bail if the gate refuses.
         * 3. Hand over to [doAutoUpload].
         *
         * Exceptions are logged, release this call's gate claim and yield `false`.
         * Returns `true` only when the upload got a 2xx response.
         */
        suspend fun autoUploadIfAllowed(reason: String, context: Context): Boolean {
            // Claim timestamp, so exactly this claim can be released later.
            val nowMs = System.currentTimeMillis()
            val prefs = PreferencesRepository(context.applicationContext)
            val enabled = try {
                prefs.autoUploadEnabled.first()
            } catch (t: Throwable) {
                Log.w(TAG, "autoUpload: prefs read failed, treating as enabled: ${t.message}")
                true
            }
            if (!enabled) {
                Log.d(TAG, "autoUpload skipped: toggle OFF (reason=$reason)")
                return false
            }
            // The toggle is checked before claiming, so a disabled toggle never consumes a gate
            // claim.
            if (!AutoUploadGate.tryClaim()) {
                Log.d(TAG, "autoUpload skipped: throttled (reason=$reason)")
                return false
            }
            val uploader = get(context)
            // doAutoUpload releases the claim on its own early exits. This catch covers the case
            // where it throws.
            return try {
                uploader.doAutoUpload(reason, nowMs)
            } catch (t: Throwable) {
                Log.w(TAG, "autoUpload threw (reason=$reason)", t)
                AutoUploadGate.releaseIfMatches(nowMs)
                false
            }
        }

        /**
         * Synchronous tail upload for callers that cannot suspend.
         *
         * Returns `true` on a 2xx server response. Soft-fails on any network/IO error.
         * Connect and read timeouts are [SYNC_UPLOAD_TIMEOUT_MS] each.
         *
         * Runs `runBlocking` internally for the prefs read — DO NOT call from the main
         * thread; use the suspending [autoUploadIfAllowed] instead.
         */
        fun autoUploadIfAllowedSync(reason: String, context: Context): Boolean {
            val nowMs = System.currentTimeMillis()
            // Blocks on the prefs read; a failed read counts as enabled.
            val prefs = PreferencesRepository(context.applicationContext)
            val enabled = runCatching {
                // runBlocking blocks the calling thread until the preference is read. A failure
                // counts as enabled.
                runBlocking { prefs.autoUploadEnabled.first() }
            }.getOrDefault(true)
            if (!enabled) return false

            // Crash reasons claim the gate through their own crash claim.
            val claimedCrash = reason.startsWith("crash-")
            // tryClaimCrash and tryClaim are separate claims. The release below only ever targets
            // a tryClaim claim.
            val claimOk = if (claimedCrash) AutoUploadGate.tryClaimCrash() else AutoUploadGate.tryClaim()
            if (!claimOk) return false
            // Undo a non-crash claim when a precondition short-circuits; crash claims
            // are kept.
            val release: () -> Unit = {
                if (!claimedCrash) AutoUploadGate.releaseIfMatches(nowMs)
            }

            // As in doAutoUpload, every precondition failure before the request releases a
            // non-crash claim.
            val app = context.applicationContext as? JalrorenApp ?: run {
                release()
                return false
            }
            val rawTailBytes = runCatching {
                minOf(app.logCapture.fileSize(), AUTO_UPLOAD_TAIL_BYTES)
            }.getOrDefault(AUTO_UPLOAD_TAIL_BYTES)
            val gzipped = runCatching {
                app.logCapture.gzippedContentTail(AUTO_UPLOAD_TAIL_BYTES)
            }.getOrElse { t ->
                Log.w(TAG, "sync auto-upload: tail read failed", t); null
            }
            if (gzipped == null || gzipped.isEmpty()) {
                release()
                return false
            }

            val deviceUuid = VpnPrefs.getDeviceUuid(context) ?: "unknown"
            val appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

            return try {
                val url = URL(UPLOAD_URL)
                // This cast requires an https URL. Any other scheme would throw here and end up as
                // false below.
                val conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = SYNC_UPLOAD_TIMEOUT_MS
                conn.readTimeout = SYNC_UPLOAD_TIMEOUT_MS
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.setRequestProperty("X-Device-Uuid", deviceUuid)
                conn.setRequestProperty("X-App-Version", appVersion)
                conn.setRequestProperty("X-Log-Type", LOG_TYPE_PERSISTENT)
                conn.setRequestProperty("X-Log-Tail-Bytes", rawTailBytes.toString())
                conn.setRequestProperty("X-Auto-Upload-Reason", reason)
                conn.outputStream.use { it.write(gzipped) }
                // Reading responseCode sends the request and waits for the response, within
                // readTimeout.
                val code = try { conn.responseCode } finally { conn.disconnect() }
                Log.i(TAG, "Sync auto-upload ok: reason=$reason, size=${gzipped.size}B, http=$code")
                // A non-2xx response or any thrown error returns false without releasing the gate
                // claim.
                code in 200..299
            } catch (t: Throwable) {
                // Catch-all: every failure is logged and reported as false.
                Log.w(TAG, "sync auto-upload http failed: ${t.javaClass.simpleName}: ${t.message}")
                false
            }
        }
    }
}
