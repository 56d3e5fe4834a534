/*
 * Covers the onboarding choices and tab navigation. Scanning and applying stores the found Russian
 * apps as exclusions and marks onboarding done, skipping stores nothing, and each bottom tab shows
 * its own screen.
 */
package com.jalroren.vpn

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingAndNavigationTest : AppTest() {

    @Test
    fun scanFindsInstalledRussianAppsAndApplyExcludesThem() {
        installApp("ru.sberbankmobile", "СберБанк")
        installApp("ru.gosuslugi.app", "Госуслуги")
        installApp("org.example.notes", "Заметки")
        launch().use {
            waitFor("Просканировать").performClick()
            // Only the two ru. packages are counted; the notes app is installed to show that other
            // packages stay out of the found set and out of the stored exclusions.
            waitFor("Найдено 2 российских приложений")
            compose.onNodeWithText("СберБанк", substring = true).assertExists()
            compose.onNodeWithText("Применить").performClick()
            waitFor("Аккаунт")
        }
        assertEquals(setOf("ru.sberbankmobile", "ru.gosuslugi.app"), io { prefs.excludedApps.first() })
        assertTrue(io { prefs.onboardingDone.first() })
    }

    @Test
    fun skipShowsTabsWithNothingExcluded() {
        installApp("ru.sberbankmobile", "СберБанк")
        launch().use {
            waitFor("Пропустить").performClick()
            waitFor("Аккаунт")
        }
        // Skipping leaves even the installed Russian app out of the exclusion set.
        assertEquals(emptySet<String>(), io { prefs.excludedApps.first() })
    }

    @Test
    fun eachTabShowsItsScreen() {
        finishOnboarding()
        launch().use {
            waitFor("Отключён")
            tab("Исключения")
            waitFor("Найти российские приложения")
            tab("Аккаунт")
            waitFor("Код активации")
            tab("Ещё")
            waitFor("Настройки")
            // Returning to the VPN tab shows the status again, so navigation works back to the
            // start.
            tab("VPN")
            waitFor("Отключён")
        }
    }
}
