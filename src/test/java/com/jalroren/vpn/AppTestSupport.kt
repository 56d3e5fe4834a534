package com.jalroren.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalroren.stubs.StandInServers
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.service.VpnPrefs
import com.jalroren.vpn.viewmodel.AccountViewModel
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app tests: the app as Robolectric starts it from the manifest, the stand-in servers
 * on loopback, and a clean DataStore, WorkManager, view model factory and FileProvider for every test (process
 * singletons that would otherwise outlive the test's Application).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * With a standard test dispatcher, effects resume on the test thread after IO work, as they
     * do on a device's main thread (toasts need that); the lazy exclusions list only settles with
     * compose's default one (scrolling never settles with the standard one).
     */
    protected open val effectContext: CoroutineContext get() = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext)

    val servers: StandInServers = StandInServers.start()
    val app: JalrorenApp get() = ApplicationProvider.getApplicationContext()
    val prefs: PreferencesRepository get() = PreferencesRepository(app)

    @Before
    fun resetServers() {
        servers.reset()
        // DataStore can fail a read that races the store's very first write (the start-up
        // keepalive migration), so the tests begin once that write has made the file.
        waitUntil { File(app.filesDir, "datastore/jalroren_prefs.preferences_pb").exists() }
    }

    @After
    fun resetSingletons() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        val delegateField = Class.forName("com.jalroren.vpn.data.PreferencesRepositoryKt")
            .getDeclaredField("jalrorenPrefsDataStore\$delegate").apply { isAccessible = true }
        val delegate = delegateField.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        val statics = listOf(
            androidx.work.impl.WorkManagerImpl::class.java to "sDelegatedInstance",
            androidx.work.impl.WorkManagerImpl::class.java to "sDefaultInstance",
            androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        )
        for ((cls, name) in statics) cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    fun finishOnboarding() = io { prefs.setOnboardingDone(true) }

    /**
     * Runs [block] off the main thread while the main looper keeps running: DataStore work may
     * need the main thread, so blocking it would deadlock.
     */
    fun <T> io(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        waitUntil { result.isDone }
        return result.get()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { compose.waitForIdle() }

    /** Waits (real time, letting IO threads and the stand-in work) until [text] is shown. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        waitUntil(timeoutMs) { shows(text, substring) }
        return compose.onNodeWithText(text, substring = substring)
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs the main looper and the compose clock (effects' delays run on it) and lets real time
     * pass until [condition] holds.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMs ms" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of real and looper time pass, for checks that something did not happen. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() >= end }
    }

    /** Activates this device through the app's own activation against the stand-in. */
    fun activateDevice(): String {
        val code = servers.controlPlane.issueCode()
        AccountViewModel(app).activate(code)
        waitUntil { io { prefs.wgConfig.first() } != null }
        return VpnPrefs.getDeviceUuid(app)!!
    }

    fun installApp(pkg: String, label: String, system: Boolean = false) {
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = info
        })
    }

    /** The next installer intent the app started, skipping other activities. */
    fun installerIntent(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.type == "application/vnd.android.package-archive" }

    fun tab(label: String) = compose.onNodeWithText(label).performClick()

    /** Waits until the latest toast says [text]. */
    fun waitForToast(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
        ShadowToast.getTextOfLatestToast()?.contains(text) == true
    }
}
