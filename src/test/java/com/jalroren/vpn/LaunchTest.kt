/*
 * Checks that a first launch stops at the onboarding scan screen and that, once onboarding is
 * finished, the next launch opens straight onto the tab bar with its tabs and title.
 */
package com.jalroren.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class LaunchTest : AppTest() {

    @Test
    fun firstLaunchShowsOnboardingThenTabsAfterIt() {
        launch().use {
            waitFor("Просканировать").assertIsDisplayed()
        }
        finishOnboarding()
        launch().use {
            waitFor("Исключения")
            compose.onNodeWithText("Аккаунт").assertIsDisplayed()
            compose.onNodeWithText("Ещё").assertIsDisplayed()
            compose.onNodeWithText("Jalroren VPN").assertIsDisplayed()
        }
    }
}
