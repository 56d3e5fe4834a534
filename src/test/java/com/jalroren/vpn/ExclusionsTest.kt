/*
 * Drives the exclusions tab through the Compose test rule. It covers toggling single apps and
 * showing system apps on request, editing the user domain list and pushing it to the control plane
 * server, refreshing and switching the server policy, and adding every app the Russian-apps scan
 * finds. Each test seeds installed apps or an activated device before launch and opens the tab
 * through openExclusions. It then checks what the screen shows and what the stored preferences or
 * the recorded server requests hold.
 */
package com.jalroren.vpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.jalroren.stubs.StandInServers
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough for the whole list, so every row is composed without scrolling.
@Config(qualifiers = "w400dp-h2400dp")
class ExclusionsTest : AppTest() {

    /**
     * Every test in this class runs effects in an empty coroutine context in place of the base
     * class's effect context.
     */
    override val effectContext: CoroutineContext get() = EmptyCoroutineContext

    /**
     * Waits for the disconnected VPN status so the tab bar is present, then switches tab and waits
     * for the scan button, which marks the exclusions screen as composed.
     */
    private fun openExclusions() {
        waitFor("Отключён")
        tab("Исключения")
        waitFor("Найти российские приложения")
    }

    @Test
    fun appListTogglesExclusionAndShowsSystemAppsOnRequest() {
        installApp("org.example.notes", "Заметки")
        installApp("org.example.maps", "Карты")
        installApp("org.example.service", "Системная служба", system = true)
        finishOnboarding()
        launch().use {
            openExclusions()
            waitFor("Карты")
            // System apps stay hidden until the «Системные» filter is pressed at the end of the
            // test.
            compose.onNodeWithText("Системная служба").assertDoesNotExist()
            compose.onNodeWithText("Заметки").performClick()
            // The first tap puts the package into the stored exclusion set and the second takes it
            // out, so the set goes from that single package back to empty.
            waitUntil { io { prefs.excludedApps.first() } == setOf("org.example.notes") }
            compose.onNodeWithText("Заметки").performClick()
            waitUntil { io { prefs.excludedApps.first() }.isEmpty() }
            compose.onNodeWithText("Системные").performClick()
            waitFor("Системная служба")
        }
    }

    @Test
    fun domainsAreEditedAndPushedAfterTheLastChangeAndOnDemand() {
        val uuid = activateDevice()
        val device = servers.controlPlane.devices.getValue(uuid)
        finishOnboarding()
        launch().use {
            openExclusions()
            waitFor("sber.ru")
            compose.onNodeWithText("tinkoff.ru").assertExists()
            // The input carries surrounding spaces and capitals, yet the row that follows reads
            // «example.com», so the domain is trimmed and lowercased before it is listed.
            compose.onNode(hasSetTextAction()).performTextReplacement(" Example.COM ")
            compose.onNodeWithText("Добавить").performClick()
            waitFor("example.com")
            compose.onNodeWithContentDescription("Удалить sber.ru").performClick()
            val expected = listOf("example.com", "gosuslugi.ru", "tinkoff.ru")
            // After sber.ru is removed, the device receives the three remaining domains in
            // alphabetical order. A single request after a 1.5 s settle shows the edits went out
            // together after the last change, not once per edit.
            waitUntil { device.userDomains == expected }
            settle(1_500)
            assertEquals(1, servers.requestsTo("/v1/policy/user-domains").size)

            // Clearing what the device holds makes the manual send observable: the list must
            // arrive again, with the device UUID and the domains in the same order.
            device.userDomains = null
            compose.onNodeWithText("Отправить на сервер").performClick()
            waitUntil { device.userDomains == expected }
            val sent = servers.requestsTo("/v1/policy/user-domains").last().json()
            assertEquals(uuid, sent.getString("device_uuid"))
            assertEquals(JSONArray(expected).toString(), sent.getJSONArray("domains").toString())
        }
    }

    @Test
    fun serverPolicyRefreshesKeepsItWhenUnreachableAndSwitches() {
        val uuid = activateDevice()
        // Seeds a second policy version on the control plane, so the screen starts at v1 and shows
        // v2 with mos.ru only after a refresh.
        servers.controlPlane.updatePolicy(uuid, listOf("10.0.0.0/8"), listOf("mos.ru"))
        finishOnboarding()
        launch().use {
            openExclusions()
            waitFor("Серверная политика v1")
            compose.onNodeWithText("Обновить политику").performClick()
            waitFor("Серверная политика v2")
            compose.onNodeWithText("Домены: mos.ru").assertExists()

            // With the control plane down the refresh fails, the button comes back, and the v2
            // fetched earlier is still shown.
            servers.down += StandInServers.CONTROL_PLANE
            compose.onNodeWithText("Обновить политику").performClick()
            settle(1_000)
            waitFor("Обновить политику")
            compose.onNodeWithText("Серверная политика v2").assertExists()

            // Tapping the policy row toggles the stored enabled flag off, and a second tap turns
            // it back on.
            compose.onNodeWithText("Серверная политика v2").performClick()
            waitUntil { !io { prefs.serverPolicyEnabled.first() } }
            compose.onNodeWithText("Серверная политика v2").performClick()
            waitUntil { io { prefs.serverPolicyEnabled.first() } }
        }
    }

    @Test
    fun russianAppsScanAddsAllFound() {
        installApp("ru.sberbankmobile", "СберБанк")
        installApp("ru.gosuslugi.app", "Госуслуги")
        finishOnboarding()
        launch().use {
            openExclusions()
            compose.onNodeWithText("Найти российские приложения").performClick()
            // Both seeded packages are counted, and «Добавить все» stores exactly those two.
            waitFor("Найдено 2 российских приложений")
            compose.onNodeWithText("Добавить все").performClick()
            waitUntil { io { prefs.excludedApps.first() } == setOf("ru.sberbankmobile", "ru.gosuslugi.app") }
        }
    }
}
