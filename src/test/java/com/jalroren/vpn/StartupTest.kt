/*
 * Checks work done at process start by calling the application's onCreate again. It covers
 * provisioning a missing WireGuard config, either by device UUID or by reactivating with the saved
 * code. It also covers a one-time rewrite of keepalive overrides and the one-time battery
 * exemption request together with the notification permission prompt. Each test arranges stored
 * state, restarts, and waits on the preference that startup is expected to change.
 */
package com.jalroren.vpn

import android.provider.Settings
import com.jalroren.stubs.StandInServers
import com.jalroren.vpn.service.VpnPrefs
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Work JalrorenApp does at start; a second onCreate stands for the next start of the process. */
class StartupTest : AppTest() {

    @Test
    fun missingWgConfigIsProvisionedForAKnownDevice() {
        val uuid = activateDevice()
        io { prefs.setWgConfig(null) }
        // VpnPrefs is cleared down to the device UUID, and startup fills in the config with
        // exactly one /v1/wg/provision request.
        VpnPrefs.clear(app)
        VpnPrefs.setDeviceUuid(app, uuid)
        app.onCreate()
        waitUntil { io { prefs.wgConfig.first() } != null }
        assertEquals(1, servers.requestsTo("/v1/wg/provision").size)
    }

    @Test
    fun missingWgConfigWithSavedCodeReactivatesAndStoredConfigCallsNothing() {
        activateDevice()
        io { prefs.setWgConfig(null) }
        servers.requests.clear()
        app.onCreate()
        waitUntil { io { prefs.wgConfig.first() } != null }
        assertTrue(servers.requestsTo("/v1/activate").isNotEmpty())
        assertTrue(servers.requestsTo("/v1/wg/provision").isEmpty())

        servers.requests.clear()
        // With a config stored, a further start sends nothing to the control plane.
        app.onCreate()
        settle()
        assertTrue(servers.requests.none { it.host == StandInServers.CONTROL_PLANE })
    }

    @Test
    fun keepaliveOverridesAbove12AreRewrittenOnce() {
        // The migration already ran at the first start; here its flag is reset and two overrides
        // are written, one above 12 and one below.
        waitUntil { io { prefs.keepaliveLadderMigratedV140.first() } }
        io {
            prefs.setKeepaliveLadderMigratedV140(false)
            prefs.setKeepaliveOverride("a", 20)
            prefs.setKeepaliveOverride("b", 8)
        }
        app.onCreate()
        waitUntil { io { prefs.keepaliveLadderMigratedV140.first() } }
        // 20 is capped to 12 while 8 is kept; once the flag is set, a later override of 30
        // survives the next start untouched.
        assertEquals(mapOf("a" to 12, "b" to 8), io { prefs.keepaliveOverrides.first() })

        io { prefs.setKeepaliveOverride("a", 30) }
        app.onCreate()
        settle()
        assertEquals(30, io { prefs.keepaliveOverrides.first() }["a"])
    }

    @Test
    fun batteryExemptionIsRequestedOnceAndNotificationsAreAsked() {
        finishOnboarding()
        val started = mutableListOf<String?>()
        repeat(2) {
            launch().use {
                waitFor("Отключён")
                waitUntil { io { prefs.batteryOptRequested.first() } }
                // Drains every activity started during this launch; across two launches the
                // exemption request appears once, and a permission request appears at least once.
                while (true) started += (shadowOf(app).nextStartedActivity ?: break).action
            }
        }
        assertEquals(1, started.count { it == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        assertTrue(started.any { it == "android.content.pm.action.REQUEST_PERMISSIONS" })
    }
}
