package com.jalroren.vpn

import android.app.Application
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.jalroren.vpn.data.LogCaptureManager
import com.jalroren.vpn.data.LogUploader
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.UpdateDownloadWorker
import com.jalroren.vpn.service.VpnServiceBridge
import com.jalroren.vpn.viewmodel.AccountViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class JalrorenApp : Application(), Configuration.Provider {

    companion object {
        private const val CRASH_UPLOAD_JOIN_MS = 2000L
        private const val TAG = "JalrorenApp"
    }

    /**
     * SupervisorJob keeps one failing startup job from cancelling the others in this scope.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    lateinit var vpnBridge: VpnServiceBridge
        private set

    lateinit var logCapture: LogCaptureManager
        private set

    // WorkManager starts on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Crash handler: logs the stack trace synchronously with Log.e, then uploads the log
     * best-effort.
     * - A plain thread (not a coroutine), because the process is about to die.
     * - join(2000) bounds the wait for the upload; sleep(200) before defaultHandler.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Jalroren VPN application started")

        // Saved before it is replaced so the crash still reaches it and the process ends as it
        // would without this handler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // The first 8 frames go to Log.e synchronously, before the upload.
                val frames = throwable.stackTrace.take(8).joinToString("\n") { "  at $it" }
                Log.e("JalrorenCrash",
                    "FATAL UNCAUGHT: ${throwable.javaClass.name}: ${throwable.message}\n$frames")

                // The full throwable with the thread's name.
                Log.e("JalrorenCrash",
                    "UNCAUGHT EXCEPTION in thread ${thread.name}", throwable)

                // Upload on its own thread, waiting at most CRASH_UPLOAD_JOIN_MS.
                val crashReason = "crash-${throwable.javaClass.simpleName}"
                val upload = Thread {
                    // Swallowed here because an exception escaping this thread would reach the
                    // default handler, which is this same crash handler.
                    try {
                        LogUploader.autoUploadIfAllowedSync(
                            crashReason,
                            applicationContext
                        )
                    } catch (_: Throwable) { /* swallow */ }
                }
                // Daemon, so an upload still running cannot keep the process alive after the
                // previous handler runs.
                upload.isDaemon = true
                upload.start()
                // Returns after at most 2000 ms whether or not the upload finished. With the
                // sleep, the handover waits about 2.2 s at most.
                upload.join(CRASH_UPLOAD_JOIN_MS) // 2s max
                Thread.sleep(200) // short pause before handing over to the default handler
            } catch (_: Throwable) { /* never block default handler */ }

            // Hand back to the previous default handler, if any.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        vpnBridge = VpnServiceBridge(this, applicationScope)
        vpnBridge.bindToServiceIfRunning()

        logCapture = LogCaptureManager(this)
        // Auto-start log capture if the user enabled persistent logging.
        val prefs = PreferencesRepository(this)
        applicationScope.launch {
            runCatching {
                // first() reads the setting once at startup, so later changes are not picked up
                // here.
                val enabled = prefs.persistentLoggingEnabled.first()
                if (enabled) logCapture.start(applicationScope)
            }.onFailure { Log.w(TAG, "logCapture autostart failed", it) }
        }

        // OTA: schedule the background update worker — every 6h (1h flex) on a
        // connected network, exponential backoff from 30 min. KEEP if already scheduled.
        runCatching {
            // A 6 h period with a 1 h flex lets each run start in the last hour of its period.
            val periodic = PeriodicWorkRequestBuilder<UpdateDownloadWorker>(
                6, TimeUnit.HOURS,
                1, TimeUnit.HOURS,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.MINUTES,
                )
                .build()
            // KEEP leaves an already enqueued job with this name untouched, so new interval, flex
            // or constraint values do not replace an existing schedule.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "jalroren-update-check",
                ExistingPeriodicWorkPolicy.KEEP,
                periodic,
            )
            Log.i(TAG, "Scheduled periodic OTA background download (every 6h, any network)")
        }.onFailure { Log.w(TAG, "Failed to schedule OTA worker", it) }

        // Re-provision if needed, 2s after startup. Failures are non-critical.
        applicationScope.launch {
            runCatching {
                delay(2_000)
                AccountViewModel.autoReProvisionIfNeededStatic(this@JalrorenApp)
            }.onFailure { Log.w(TAG, "autoReProvisionIfNeeded failed (non-critical)", it) }
        }

        // Eager re-provision right in onCreate, with no `delay`; fire-and-forget.
        applicationScope.launch {
            runCatching { AccountViewModel.autoReProvisionIfNeededStatic(this@JalrorenApp) }
                .onFailure { Log.w(TAG, "eager autoReProvisionIfNeeded failed (non-critical)", it) }
        }

        // One-shot adaptive keepalive normalization: stored override values > 12
        // are rewritten to 12. Guarded by the migratedV140 flag.
        //
        // Runs in applicationScope so the DataStore reads don't block onCreate.
        applicationScope.launch {
            runCatching {
                // Returning from runCatching skips the rest, so once the flag is true the
                // overrides are never read or rewritten again.
                if (prefs.keepaliveLadderMigratedV140.first()) return@runCatching
                val stored = prefs.keepaliveOverrides.first()
                // Only values above 12 change: {a=20, b=8} rewrites a to 12 and keeps b. An empty
                // or all-low map still marks the migration done.
                val toRewrite = stored.filterValues { it > 12 }
                if (toRewrite.isNotEmpty()) {
                    Log.i(
                        TAG,
                        "Adaptive keepalive migration: normalizing ${toRewrite.size} legacy values > 12 → 12 (${toRewrite.keys.joinToString()})",
                    )
                    toRewrite.forEach { (fp, _) ->
                        prefs.setKeepaliveOverride(fp, 12)
                    }
                }
                // The flag is set only after every rewrite succeeds. If a write throws, it stays
                // false and the whole pass repeats, which is harmless because a value already at
                // 12 is left unchanged.
                prefs.setKeepaliveLadderMigratedV140(true)
                Log.i(TAG, "Adaptive keepalive migration v140 complete")
            }.onFailure {
                // Non-critical: the flag stays false, so the migration runs again on next start.
                Log.w(TAG, "Adaptive keepalive migration v140 failed", it)
            }
        }
    }
}
