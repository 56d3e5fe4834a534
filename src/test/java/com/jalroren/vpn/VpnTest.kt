/*
 * Drives connecting and disconnecting through the power button, the quick-settings tile and
 * auto-connect on open. The test acts as the system: it answers the VPN consent request, runs
 * queued service intents on one JalrorenVpnService, binds its clients and tells registered
 * callbacks that the network was lost or came back. The interface each connect builds is read from
 * ShadowVpnServiceBuilder.last and checked against the stored WireGuard config, the excluded apps
 * and the server policy subnets. service and connectIntents carry state across runStartedServices
 * calls within one test.
 */
package com.jalroren.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.jalroren.stubs.ShadowVpnServiceBuilder
import com.jalroren.vpn.service.JalrorenTileService
import com.jalroren.vpn.service.JalrorenVpnService
import com.jalroren.vpn.service.VpnPrefs
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {

    /**
     * The service instance runStartedServices creates and reuses; it is null before the first
     * start and after the service stopped itself.
     */
    private var service: JalrorenVpnService? = null
    /**
     * Counts ACTION_CONNECT intents run on the service, which tells a new connect request apart
     * from a recreation that must not connect.
     */
    private var connectIntents = 0

    // Consent not yet given; the static result outlives a test.
    @Before
    fun askForConsent() = ShadowVpnService.setPrepareResult(Intent(CONSENT))

    /** The user's answer to the consent screen, among the activities started for a result. */
    private fun answerConsent(activity: Activity, resultCode: Int) {
        val shadow = shadowOf(activity)
        // Skips the other activities started for a result until it reaches the consent intent, and
        // checkNotNull fails the test if the queue runs out first.
        while (true) {
            val request = checkNotNull(shadow.nextStartedActivityForResult) { "no consent request" }
            if (request.intent.action == CONSENT) return shadow.receiveResult(request.intent, resultCode, null)
        }
    }

    /**
     * Acts as the system: runs each started service intent and hands the bridge the binder; a
     * service that stopped itself is destroyed and its bound clients (flags 0) are told.
     */
    private fun runStartedServices() {
        // A service that stopped itself is torn down first. Each bound connection gets disconnect
        // and binding-died, then onDestroy runs and the reference is dropped, so the next intent
        // builds a new service.
        service?.takeIf { shadowOf(it).isStoppedBySelf }?.let { stopped ->
            val name = ComponentName(app, JalrorenVpnService::class.java)
            shadowOf(app).boundServiceConnections.toList().forEach {
                it.onServiceDisconnected(name)
                it.onBindingDied(name)
            }
            stopped.onDestroy()
            service = null
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents without an action are drained without being run.
            if (intent.action == null) continue
            if (intent.action == JalrorenVpnService.ACTION_CONNECT) connectIntents++
            val running = service ?: Robolectric.buildService(JalrorenVpnService::class.java).create().get()
                .also { service = it }
            running.onStartCommand(intent, 0, 1)
            val binder = running.onBind(Intent(app, JalrorenVpnService::class.java))
            shadowOf(app).boundServiceConnections.forEach {
                it.onServiceConnected(ComponentName(app, JalrorenVpnService::class.java), binder)
            }
        }
    }

    /**
     * Services are run on every poll, since the status can depend on an intent queued during the
     * wait.
     */
    private fun waitForStatus(text: String) = waitUntil {
        runStartedServices()
        shows(text)
    }

    private fun power() = compose.onNodeWithContentDescription("Power").performClick()

    /** Acts as the system: tells the registered network callbacks of a change of the one network. */
    private fun network(change: ConnectivityManager.NetworkCallback.(Network) -> Unit) {
        // Every callback gets the same network, id 1, so a loss followed by availability reads as
        // one network going away and coming back.
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.change(ShadowNetwork.newInstance(1)) }
    }

    /** Connects with the power button, then the network is lost and [reconnecting] shows. */
    private fun connectAndLoseTheNetwork(reconnecting: String): ShadowVpnServiceBuilder.Interface {
        waitFor("Отключён")
        power()
        waitForStatus("Подключён")
        network { onLost(it) }
        waitFor(reconnecting)
        // Returns the interface the connect built, so the caller can check whether its descriptor
        // was kept or closed.
        return ShadowVpnServiceBuilder.last!!
    }

    private fun activatedWithConsent(): String {
        val uuid = activateDevice()
        finishOnboarding()
        // A null prepare result means consent was already given, so connecting needs no consent
        // screen.
        ShadowVpnService.setPrepareResult(null)
        return uuid
    }

    @Test
    fun powerButtonConnectsAfterConsentWithTheConfigsInterfaceAndDisconnects() {
        activateDevice()
        installApp("ru.sberbankmobile", "СберБанк")
        io { prefs.setExcludedApps(setOf("ru.sberbankmobile")) }
        val wg = io { prefs.wgConfig.first() }!!
        finishOnboarding()
        launch().use { scenario ->
            waitFor("Отключён")
            power()
            waitFor("Подключение…")
            // From here on prepare reports consent given, matching the RESULT_OK answer sent next.
            ShadowVpnService.setPrepareResult(null)
            scenario.onActivity { answerConsent(it, Activity.RESULT_OK) }
            waitForStatus("Подключён")
            // A timer beginning with 00:00:0 shows that the connection timer is running.
            waitFor("00:00:0", substring = true)
            val iface = ShadowVpnServiceBuilder.last!!
            // Address, DNS, MTU and routes come straight from the stored config, and the excluded
            // package is disallowed on the interface.
            assertEquals(listOf(wg.address), iface.addresses)
            assertEquals(wg.dns, iface.dnsServers)
            assertEquals(wg.mtu, iface.mtu)
            assertEquals(wg.peerAllowedIPs, iface.routes)
            assertEquals(listOf("ru.sberbankmobile"), iface.disallowedApps)
            // Packets the device sends into the interface show as upload speed.
            iface.tunFile.appendBytes(ByteArray(3_000))
            // 3,000 bytes divided by 1,024 is about 2.93, which shows as 2.9 KB/s.
            waitFor("2.9 KB/s")
            power()
            waitForStatus("Отключён")
        }
    }

    @Test
    fun deniedConsentMissingActivationAndMissingConfigDoNotConnect() {
        finishOnboarding()
        launch().use { scenario ->
            waitFor("Отключён")
            power()
            waitFor("Подключение…")
            // Denied consent returns to disconnected. With consent but no device the app asks for
            // activation, and a UUID without a stored config makes the service report the missing
            // WireGuard config.
            scenario.onActivity { answerConsent(it, Activity.RESULT_CANCELED) }
            waitFor("Отключён")

            ShadowVpnService.setPrepareResult(null)
            power()
            waitFor("Активируйте подписку")

            VpnPrefs.setDeviceUuid(app, "device-without-config")
            power()
            waitForStatus("Нет конфигурации WireGuard, активируйте подписку заново")
            // The error stays once the system would have told the bridge of a stopped service.
            runStartedServices()
            settle()
            assertTrue(shows("Нет конфигурации WireGuard, активируйте подписку заново"))
        }
    }

    @Test
    fun lostNetworkWithKillSwitchKeepsTheInterfaceUntilTheNetworkIsBack() {
        activatedWithConsent()
        io { prefs.setKillSwitch(true) }
        launch().use {
            val iface = connectAndLoseTheNetwork("Соединение разорвано, трафик заблокирован")
            // With the kill switch on, the descriptor stays open while the network is gone, and
            // the same interface serves the reconnect.
            assertTrue(iface.descriptor.fileDescriptor.valid())
            network { onAvailable(it) }
            waitForStatus("Подключён")
            assertSame(iface, ShadowVpnServiceBuilder.last)
        }
    }

    @Test
    fun lostNetworkWithoutKillSwitchReleasesTheInterfaceAndBuildsANewOne() {
        activatedWithConsent()
        launch().use {
            val iface = connectAndLoseTheNetwork("Восстановление соединения…")
            // Without the kill switch the descriptor is closed on loss, and a new valid interface
            // is built when the network returns.
            assertFalse(iface.descriptor.fileDescriptor.valid())
            network { onAvailable(it) }
            waitForStatus("Подключён")
            assertTrue(ShadowVpnServiceBuilder.last!!.descriptor.fileDescriptor.valid())
        }
    }

    @Test
    fun powerButtonWhileReconnectingDisconnectsAndReleasesTheKeptInterface() {
        activatedWithConsent()
        io { prefs.setKillSwitch(true) }
        launch().use {
            val iface = connectAndLoseTheNetwork("Соединение разорвано, трафик заблокирован")
            power()
            waitForStatus("Отключён")
            // Disconnecting while traffic is blocked closes the interface that was kept.
            assertFalse(iface.descriptor.fileDescriptor.valid())
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    fun refreshedServerPolicyKeepsItsSubnetsOutOfTheTunnelWhileEnabled() {
        val uuid = activatedWithConsent()
        // A subnet that does not parse is skipped.
        servers.controlPlane.updatePolicy(uuid, listOf("10.20.0.0/16", "10.30.0.0/99", "172.16.5.0/24"), emptyList())
        launch().use {
            waitFor("Отключён")
            tab("Исключения")
            waitFor("Обновить политику").performClick()
            waitFor("Серверная политика v2")
            tab("VPN")
            power()
            waitForStatus("Подключён")
            assertEquals(listOf("10.20.0.0/16", "172.16.5.0/24"), ShadowVpnServiceBuilder.last!!.excludedRoutes)
            power()
            waitForStatus("Отключён")
            tab("Исключения")
            waitFor("Серверная политика v2").performClick()
            waitUntil { !io { prefs.serverPolicyEnabled.first() } }
            tab("VPN")
            power()
            waitForStatus("Подключён")
            assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.last!!.excludedRoutes)
        }
    }

    @Test
    fun tileTapConnectsOnceAtStartAndAgainWhenRedelivered() {
        activateDevice()
        finishOnboarding()
        Robolectric.buildService(JalrorenTileService::class.java).create().get().onClick()
        val tile = shadowOf(app).nextStartedActivity
        // The tile only starts MainActivity with the tile extra set; the connect itself happens in
        // the activity.
        assertTrue(tile.getBooleanExtra(MainActivity.EXTRA_AUTOCONNECT_FROM_TILE, false))
        // Without consent the tap connects before the consent launcher collects: asked to retry.
        val first = Robolectric.buildActivity(MainActivity::class.java, tile).setup()
        // Consent is still needed at this point, so the first activity asks the user to retry and
        // is then torn down.
        waitFor("Откройте приложение и нажмите ещё раз")
        first.pause().stop().destroy()
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java, tile).setup()
        waitForStatus("Подключён")
        settle()
        runStartedServices()
        // Settling and running services again shows that the tile intent led to exactly one
        // connect.
        assertEquals(1, connectIntents)
        power()
        waitForStatus("Отключён")
        // The same tile intent delivered again through onNewIntent connects once more, so the
        // count rises to two.
        controller.newIntent(tile)
        waitForStatus("Подключён")
        assertEquals(2, connectIntents)
        power()
        waitForStatus("Отключён")
        // A rotation recreates the activity with the same launch intent: that is no new tap.
        controller.recreate()
        settle()
        runStartedServices()
        // The count stays at two after the recreation.
        assertEquals(2, connectIntents)
        controller.pause().stop().destroy()
    }

    @Test
    fun autoConnectOnOpenFollowsTheSetting() {
        activateDevice()
        finishOnboarding()
        ShadowVpnService.setPrepareResult(null)
        launch().use {
            waitFor("Отключён")
            // With auto-connect off, no connect is sent even after a further second; once the
            // setting is stored, the next launch connects exactly once.
            settle(1_000)
            runStartedServices()
            assertEquals(0, connectIntents)
        }
        io { prefs.setAutoconnect(true) }
        launch().use {
            waitForStatus("Подключён")
            assertEquals(1, connectIntents)
        }
    }

    private companion object {
        /**
         * The action of the consent intent that setPrepareResult installs and answerConsent looks
         * for.
         */
        const val CONSENT = "android.net.vpn.PREPARE"
    }
}
