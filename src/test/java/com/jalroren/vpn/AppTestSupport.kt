package com.jalroren.vpn

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalroren.stubs.StandInServers
import com.jalroren.vpn.data.PreferencesRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app tests: the app as Robolectric starts it from the manifest, the stand-in servers
 * on loopback, and a clean DataStore and WorkManager for every test (both are process singletons
 * that would otherwise outlive the test's Application).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    val servers: StandInServers = StandInServers.start()
    val app: JalrorenApp get() = ApplicationProvider.getApplicationContext()
    val prefs: PreferencesRepository get() = PreferencesRepository(app)

    @Before
    fun resetServers() {
        servers.reset()
    }

    @After
    fun resetSingletons() {
        val delegateField = Class.forName("com.jalroren.vpn.data.PreferencesRepositoryKt")
            .getDeclaredField("jalrorenPrefsDataStore\$delegate").apply { isAccessible = true }
        val delegate = delegateField.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(name)
                .apply { isAccessible = true }.set(null, null)
        }
    }

    fun finishOnboarding() = runBlocking { prefs.setOnboardingDone(true) }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { compose.waitForIdle() }

    /** Waits (real time, letting IO threads and the stand-in work) until [text] is shown. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithText(text, substring = substring)
    }

    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs, condition)

    fun tab(label: String) = compose.onNodeWithText(label).performClick()

    /** Waits until the latest toast says [text]. */
    fun waitForToast(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
        ShadowToast.getTextOfLatestToast()?.contains(text) == true
    }
}
