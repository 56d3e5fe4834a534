package com.jalroren.vpn.data

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Calendar
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Live in-process logcat capture for diagnostics.
 *
 * Spawns `logcat -v threadtime --pid=<myPid> *:V`, reads stdout line-by-line
 * in a coroutine and appends the lines to `filesDir/logs/jalroren-current.log`.
 * The file is trimmed to its tail at 10 MB (cap) or 6 h age of the first line,
 * whichever hits first.
 *
 * Pid-filtered rather than tag-filtered, so every log line of this process is
 * captured regardless of its tag, including third-party libraries.
 */
class LogCaptureManager(private val ctx: Context) {

    companion object {
        private const val TAG = "JalrorenLogCapture"
        private const val MAX_AGE_MS = 6L * 60 * 60 * 1_000L        // 6 hours
        private const val MAX_BYTES   = 10L * 1024 * 1024           // 10 MB
        private const val ROTATE_CHECK_INTERVAL_MS = 5L * 60 * 1_000L  // periodic check while running

        /**
         * Parses the "MM-DD HH:MM:SS.mmm" prefix of a threadtime line into epoch
         * millis. Threadtime has no year, so the current year is assumed.
         * Returns null if the prefix can't be parsed.
         */
        internal fun parseThreadtimeTimestamp(line: String): Long? = try {
            // Fixed offsets: month 0-2, day 3-5, hour 6-8, minute 9-11, second 12-14, millis
            // 15-18.
            val month = line.substring(0, 2).toInt()
            val day = line.substring(3, 5).toInt()
            val hour = line.substring(6, 8).toInt()
            val minute = line.substring(9, 11).toInt()
            val second = line.substring(12, 14).toInt()
            val millis = line.substring(15, 18).toInt()
            // Only the listed fields are overwritten; the year and time zone come from the current
            // default Calendar. For example, "03-14 12:34:56.789" becomes March 14 of this year,
            // 12:34:56.789 local time. Short or non-numeric prefixes throw and yield null.
            Calendar.getInstance().apply {
                set(Calendar.MONTH, month - 1)
                set(Calendar.DAY_OF_MONTH, day)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, second)
                set(Calendar.MILLISECOND, millis)
            }.timeInMillis
        } catch (_: Throwable) {
            null
        }
    }

    private val logFile: File by lazy {
        File(ctx.filesDir, "logs").also { if (!it.exists()) it.mkdirs() }
            .let { File(it, "jalroren-current.log") }
    }

    private var captureJob: Job? = null
    private var captureProcess: Process? = null

    fun start(scope: CoroutineScope) {
        // A call while a capture is running is ignored; after stop() or after the loop ends, a new
        // logcat is spawned.
        if (captureJob?.isActive == true) {
            Log.d(TAG, "start: already active, skipping")
            return
        }
        captureJob = scope.launch(Dispatchers.IO) {
            val pid = android.os.Process.myPid().toString()
            try {
                val proc = ProcessBuilder(
                    "logcat",
                    "-v", "threadtime",
                    "--pid=$pid",
                    "*:V",
                ).redirectErrorStream(true).start()
                captureProcess = proc

                proc.inputStream.bufferedReader().use { reader ->
                    var lastRotateCheckMs = System.currentTimeMillis()
                    while (isActive) {
                        // readLine() returns null when logcat's output closes. The job then
                        // completes, and start() will launch a new process.
                        val line = reader.readLine() ?: break
                        // Hold the lock for the whole append sequence
                        // (write + rotate check) so readers never see a
                        // half-written or half-truncated file.
                        synchronized(logFile) {
                            try {
                                logFile.appendText(line + "\n")
                            } catch (t: Throwable) {
                                Log.w(TAG, "appendText failed", t)
                                // Keep reading even if write fails — skip a
                                // line rather than break capture.
                            }
                            val now = System.currentTimeMillis()
                            // Rotation is checked at most once per five minutes, and only when a
                            // line arrives, so between checks the file can grow past MAX_BYTES.
                            if (now - lastRotateCheckMs > ROTATE_CHECK_INTERVAL_MS) {
                                rotateIfNeeded()
                                lastRotateCheckMs = now
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "logcat capture failed", t)
            }
        }
        // This is logged right after launch, before logcat has started; spawn failures appear
        // later as "logcat capture failed".
        Log.i(TAG, "LogCaptureManager started, pid=${android.os.Process.myPid()}, file=${logFile.absolutePath}")
    }

    fun stop() {
        // The loop checks isActive only between lines, so the process is destroyed too: that ends
        // a read that waits for the next line.
        captureJob?.cancel()
        captureJob = null
        captureProcess?.destroy()
        captureProcess = null
        Log.i(TAG, "LogCaptureManager stopped")
    }

    fun deleteLog() {
        synchronized(logFile) {
            if (logFile.exists()) {
                val ok = logFile.delete()
                Log.i(TAG, "deleteLog ok=$ok")
            }
        }
    }

    /**
     * A missing file reports 0 rather than failing.
     */
    fun fileSize(): Long = synchronized(logFile) { if (logFile.exists()) logFile.length() else 0 }

    fun currentLogPath(): File = logFile

    /**
     * Gzip the current log file into a byte array.
     * Returns null if the file is missing/empty or gzipping fails. Locked so
     * concurrent appendText doesn't tear the read.
     */
    fun gzippedContent(): ByteArray? = synchronized(logFile) {
        if (!logFile.exists() || logFile.length() == 0L) return@synchronized null
        try {
            val baos = ByteArrayOutputStream()
            // use() closes the gzip stream before toByteArray(), which writes the gzip trailer;
            // reading baos inside the block would give a truncated archive.
            GZIPOutputStream(baos).use { gz ->
                logFile.inputStream().use { input -> input.copyTo(gz) }
            }
            baos.toByteArray()
        } catch (t: Throwable) {
            Log.w(TAG, "gzippedContent failed", t)
            null
        }
    }

    /**
     * Last [tailBytes] of the log, line-aligned at start, gzipped.
     * Returns null if the file is missing/empty or gzipping fails.
     */
    fun gzippedContentTail(tailBytes: Long): ByteArray? = synchronized(logFile) {
        if (!logFile.exists() || logFile.length() == 0L) return@synchronized null
        try {
            val baos = ByteArrayOutputStream()
            RandomAccessFile(logFile, "r").use { raf ->
                val size = raf.length()
                // If tailBytes >= size, the whole file is sent with no line skipped. A negative
                // tailBytes seeks past the end, so read() returns -1 at once and the result is an
                // empty gzip stream.
                val seekTo = (size - tailBytes).coerceAtLeast(0L)
                raf.seek(seekTo)
                // RandomAccessFile.readLine() consumes bytes through the next newline. If seekTo
                // falls exactly on a line start, that whole line is dropped. For example, a 12 MB
                // file with 1 MB requested is read from the first newline after 11 MB.
                if (seekTo > 0) raf.readLine()  // discard partial line at seek
                GZIPOutputStream(baos).use { gz ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (raf.read(buf).also { n = it } > 0) {
                        gz.write(buf, 0, n)
                    }
                }
            }
            baos.toByteArray()
        } catch (t: Throwable) {
            Log.w(TAG, "gzippedContentTail failed", t)
            null
        }
    }

    // ───── internals ─────────────────────────────────────────────────

    private fun rotateIfNeeded() {
        // Called INSIDE synchronized(logFile) from the capture loop.
        if (!logFile.exists()) return
        val size = logFile.length()
        // Hard cap: if file > 10 MB, tail-truncate in place by keeping the
        // last 5 MB.
        if (size > MAX_BYTES) {
            // 5_242_880 is 5 * 1024 * 1024, half of MAX_BYTES, so another 5 MB must accumulate
            // before the size cap fires again.
            truncateToTail(5_242_880L)
            Log.i(TAG, "rotateIfNeeded: size $size > $MAX_BYTES → truncated to tail")
            return
        }
        // Files under 2.5 MB are not age-checked.
        if (size < 2_621_440L) return
        // Age cap: if first-line timestamp is > MAX_AGE_MS old (or more than
        // an hour in the future), truncate. Failures are logged and swallowed
        // so capture stays resilient.
        try {
            val firstTs = parseFirstLineTimestamp(logFile) ?: return
            val now = System.currentTimeMillis()
            val ageMs = now - firstTs
            // A negative age beyond an hour means the first line is dated in the future. Because
            // the parsed year is the current one, a line from late December read in January lands
            // almost a year ahead, and such a file is trimmed too.
            if (ageMs > MAX_AGE_MS || ageMs < -3_600_000L) {
                truncateToTail(5_242_880L)
                Log.i(TAG, "rotateIfNeeded: first line age=${ageMs}ms > 6h → truncated to tail")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "age-rotate failed (non-fatal)", t)
        }
    }

    private fun truncateToTail(keepBytes: Long) {
        // Write the tail to a tmp file, then replace the log with it.
        val tmp = File(logFile.parentFile, "jalroren-current.log.tmp")
        try {
            RandomAccessFile(logFile, "r").use { raf ->
                val size = raf.length()
                val seekTo = (size - keepBytes).coerceAtLeast(0L)
                raf.seek(seekTo)
                // Skip possibly-partial first line so tail starts at a full line.
                if (seekTo > 0) raf.readLine()
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (raf.read(buf).also { n = it } > 0) out.write(buf, 0, n)
                }
            }
            // Rename only after a confirmed delete of the original; otherwise
            // drop tmp and warn.
            if (!logFile.delete()) {
                Log.w(TAG, "truncateToTail: delete original failed, leaving tmp orphan")
                tmp.delete()
                return
            }
            if (!tmp.renameTo(logFile)) {
                // Renaming tmp → logFile failed even though delete worked.
                // Copy + delete as fallback.
                Log.w(TAG, "truncateToTail: rename tmp → log failed, fallback copy")
                tmp.copyTo(logFile, overwrite = true)
                tmp.delete()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "truncateToTail failed", t)
            runCatching { tmp.delete() }
        }
    }

    /**
     * Parse the timestamp of the FIRST line in the log. Logcat threadtime
     * format: "MM-DD HH:MM:SS.mmm PID TID LEVEL TAG : message". If we can't
     * parse, return null so rotation skips (size-based cap still kicks in
     * eventually).
     */
    private fun parseFirstLineTimestamp(file: File): Long? {
        if (!file.exists() || file.length() == 0L) return null
        return try {
            file.inputStream().bufferedReader().use { reader ->
                val line = reader.readLine() ?: return null
                // "03-14 12:34:56.789 1234 5678 I TAG : ..."
                if (line.length < 18) return null
                parseThreadtimeTimestamp(line)
            }
        } catch (_: Throwable) {
            null
        }
    }
}
