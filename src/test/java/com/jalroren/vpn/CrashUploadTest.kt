/*
 * Checks the crash-time log upload and the AutoUploadGate throttle. The upload test puts a
 * recording handler underneath the app's handler, crashes a thread and counts uploads at handover.
 * The gate test calls the gate's claim and release methods directly. The gate's static timestamps
 * are zeroed before each test.
 */
package com.jalroren.vpn

import com.jalroren.vpn.diagnostics.AutoUploadGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CrashUploadTest : AppTest() {

    // The gate is process-wide: each test starts with no claims.
    @Before
    fun freshGate() {
        // Reflection writes 0 into each of the three static long fields.
        for (field in listOf("claimedAtMs", "previousClaimMs", "crashClaimedAtMs")) {
            AutoUploadGate::class.java.getDeclaredField(field).apply { isAccessible = true }.setLong(null, 0L)
        }
    }

    /** Installs the app's crash handler over a recording one and crashes a worker thread. */
    private fun crash(): Int {
        // -1 marks that the recording handler has not been reached yet.
        var uploadsAtHandover = -1
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> uploadsAtHandover = servers.diagnostics.uploads.size }
        // Re-running onCreate installs the app's handler over the recording one, which the app
        // then hands over to.
        app.onCreate()
        Thread { throw IllegalStateException("boom") }.start()
        waitUntil { uploadsAtHandover >= 0 }
        return uploadsAtHandover
    }

    @Test
    fun crashUploadsTheLogTailBeforeHandingOverOnlyWhenAllowed() {
        // A logcat-style line plus persistent logging give the upload a file to send.
        app.logCapture.currentLogPath().writeText("12-16 10:00:00.000  1  1 I Test: before the crash\n")
        io { prefs.setPersistentLogging(true) }

        // With auto-upload off, nothing is sent before handover.
        assertEquals(0, crash())

        io { prefs.setAutoUploadEnabled(true) }
        assertEquals(1, crash())
        val upload = servers.diagnostics.uploads.single()
        // The reason header carries the exception's simple class name after "crash-".
        assertEquals("crash-IllegalStateException", upload.headers["x-auto-upload-reason"])
        assertEquals("persistent-file", upload.headers["x-log-type"])
    }

    @Test
    fun gateThrottlesClaimsAndReleasesOnlyTheCallersOwn() {
        val callStart = System.currentTimeMillis()
        // A second claim is refused while the first holds.
        assertTrue(AutoUploadGate.tryClaim())
        assertFalse(AutoUploadGate.tryClaim())
        // A later call's timestamp is not this claim's.
        AutoUploadGate.releaseIfMatches(System.currentTimeMillis() + 1_000)
        assertFalse(AutoUploadGate.tryClaim())
        // The start timestamp taken before the claim releases it, after which a claim succeeds
        // again.
        AutoUploadGate.releaseIfMatches(callStart)
        assertTrue(AutoUploadGate.tryClaim())

        // Crash claims are counted apart from ordinary claims; a second one is refused.
        assertTrue(AutoUploadGate.tryClaimCrash())
        assertFalse(AutoUploadGate.tryClaimCrash())
    }
}
