package com.jalroren.vpn

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.jalroren.stubs.StandInServers
import com.jalroren.vpn.service.VpnPrefs
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for the whole screen: scrolling never settles with the standard test dispatcher.
@Config(qualifiers = "w400dp-h2400dp")
class AccountTest : AppTest() {

    /**
     * onNode expects exactly one text field on screen; its text is replaced, then activation is
     * tapped.
     */
    private fun activate(code: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Активировать").performClick()
    }

    @Test
    fun issuedCodeActivatesAndStoresTheDevice() {
        finishOnboarding()
        val code = servers.controlPlane.issueCode()
        launch().use {
            waitFor("Отключён")
            tab("Аккаунт")
            // The issued code is typed in lowercase and later expected back as issued, so
            // activation must accept either case.
            activate(code.lowercase())
            waitFor("Активна")
            compose.onNodeWithText(code).assertExists()
        }
        val device = servers.controlPlane.deviceForCode(code)!!
        assertEquals(device.uuid, VpnPrefs.getDeviceUuid(app))
        assertEquals(code, VpnPrefs.getActivationCode(app))
        assertEquals("relay.example", VpnPrefs.getRelayHost(app, ""))
        assertEquals(443, VpnPrefs.getRelayPort(app, 0))
        // DataStore flows are read through io so the main looper keeps running.
        assertEquals(listOf("gosuslugi.ru"), io { prefs.serverPolicy.first() }!!.bypassDomains)
        assertEquals(device.wg.getString("private_key"), io { prefs.wgConfig.first() }!!.privateKey)
    }

    @Test
    fun malformedRefusedAndUnreachableCodesShowTheirErrors() {
        finishOnboarding()
        launch().use {
            waitFor("Отключён")
            tab("Аккаунт")
            // A code of the wrong shape is refused on the device: the following check asserts that
            // no request reached /v1/activate.
            activate("OTL-123")
            waitFor("Неверный формат кода")
            assertTrue(servers.requestsTo("/v1/activate").isEmpty())

            activate("OTL-ABC-DEF-GHJ")
            waitFor("Сервер вернул 403")

            servers.down += StandInServers.CONTROL_PLANE
            activate("OTL-ABC-DEF-GHK")
            // The longer timeout leaves room for the failed connection before the error appears.
            waitFor("Нет связи с сервером", timeoutMs = 20_000)
        }
    }

    @Test
    fun botButtonOpensTheSupportLink() {
        finishOnboarding()
        launch().use {
            waitFor("Отключён")
            tab("Аккаунт")
            compose.onNodeWithText("Открыть Telegram-бота").performClick()
            // peek leaves the intent queued, so the assertion after the scenario closes can still
            // take it.
            waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        }
        assertEquals("https://bot.example/support", shadowOf(app).nextStartedActivity.dataString)
    }
}
