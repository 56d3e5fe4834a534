/*
 * Exercises the settings screen under the «Ещё» tab. It covers switches that persist to
 * preferences and appear on the VPN tab, log capture to a file, the log upload helper against the
 * diagnostics server, reactivation, manual update checks across channels and an already downloaded
 * update. Tests read stored values back through the preference flows and check traffic through the
 * servers' request log. Each assertion therefore sees both the UI and its side effect.
 */
package com.jalroren.vpn

import android.content.Intent
import android.util.Log
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalroren.stubs.StandInServers
import androidx.compose.runtime.mutableStateOf
import com.jalroren.vpn.data.PendingUpdate
import com.jalroren.vpn.ui.screens.uploadLogs
import kotlinx.coroutines.launch
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// Tall enough for the whole screen: scrolling never settles with the standard test dispatcher.
@Config(qualifiers = "w400dp-h2400dp")
class SettingsTest : AppTest() {

    private fun openSettings() {
        waitFor("Отключён")
        tab("Ещё")
        waitFor("Настройки")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun switchesAreStoredAndSeenOnTheVpnTab() {
        finishOnboarding()
        launch().use {
            openSettings()
            // Each click flips one switch from its default; the expected values show that split
            // routing starts on and the other four start off.
            click("Kill Switch")
            click("Сплит-роутинг")
            click("Автоподключение")
            click("Бета-канал")
            click("Автоотправка диагностики")
            waitUntil {
                io {
                    prefs.killSwitchEnabled.first() && !prefs.splitRoutingEnabled.first() && prefs.autoconnectEnabled.first() &&
                        prefs.betaChannelEnabled.first() && prefs.autoUploadEnabled.first()
                }
            }
            tab("VPN")
            // The VPN tab reflects the stored kill switch and split routing state.
            waitFor("Kill Switch включён")
            waitFor("Сплит-роутинг: ВЫКЛ")
        }
    }

    @Test
    fun persistentLoggingCapturesToTheLogFileUntilTurnedOff() {
        finishOnboarding()
        launch().use {
            openSettings()
            click("Запись логов в файл")
            val file = File(app.filesDir, "logs/jalroren-current.log")
            // A log line is written on every poll, so the condition holds once capture is on and
            // at least one line has reached the file.
            waitUntil {
                Log.i("SettingsTest", "line for the capture")
                io { prefs.persistentLoggingEnabled.first() } && file.length() > 0
            }
            click("Запись логов в файл")
            waitUntil { !io { prefs.persistentLoggingEnabled.first() } }
            // Once capture is off, the file size must stay the same even though another line is
            // logged between the two settles.
            settle()
            val size = file.length()
            Log.i("SettingsTest", "not captured")
            settle()
            assertEquals(size, file.length())
        }
    }

    @Test
    fun uploadLogsReportsTheStoredSizeOrTheFailure() {
        finishOnboarding()
        launch().use {
            openSettings()
            val uploading = mutableStateOf(true)
            // What «Отправить логи» runs, on the main thread as on a device: under the compose test
            // environment DataStore's flow fails inside the button's own scope.
            compose.onNodeWithText("Отправить логи").assertExists()
            // The call runs in the application scope rather than from the button, and the wait
            // ends when it sets uploading back to false.
            app.applicationScope.launch { uploadLogs(app, uploading) }
            waitUntil { !uploading.value }
            val upload = servers.diagnostics.uploads.single()
            assertEquals("snapshot", upload.headers["x-log-type"])
            // The toast reports, in bytes, the size of the body the diagnostics server received.
            assertEquals("Логи отправлены (${upload.body.size} B)", ShadowToast.getTextOfLatestToast())

            servers.down += StandInServers.DIAGNOSTICS
            uploading.value = true
            app.applicationScope.launch { uploadLogs(app, uploading) }
            // With the diagnostics server down the failure gets the longer 20 s limit; the toast
            // then begins with the network error text.
            waitUntil(20_000) { !uploading.value }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не отправлено: Сетевая ошибка"))
        }
    }

    @Test
    fun reactivationUsesTheSavedCode() {
        finishOnboarding()
        launch().use {
            openSettings()
            // The first attempt fails before any device is activated; the second succeeds once
            // activateDevice has run.
            click("Переактивировать аккаунт")
            waitForToast("Не удалось. Откройте Account")
            activateDevice()
            click("Переактивировать аккаунт")
            waitForToast("Готово. Попробуйте подключиться снова.")
        }
        assertEquals(2, servers.requestsTo("/v1/activate").size)
    }

    @Test
    fun manualUpdateCheckFollowsTheChannelAndInstalls() {
        finishOnboarding()
        // A beta build is published. The stable channel still reports the latest version, and only
        // after the beta switch is stored does the check offer 0.2.6-beta (162).
        servers.updates.publish("beta", 162, "0.2.6-beta", ByteArray(50_000) { it.toByte() })
        launch().use {
            openSettings()
            click("Проверить обновления")
            waitForToast("У вас последняя версия")
            click("Бета-канал")
            waitUntil { io { prefs.betaChannelEnabled.first() } }
            click("Проверить обновления")
            waitFor("Версия 0.2.6-beta (162)", substring = true)
            compose.onNodeWithText("Установить").performClick()
            var intent: Intent? = null
            // The first non-null installer intent is kept, so the wait ends as soon as an install
            // has been started.
            waitUntil {
                intent = intent ?: installerIntent()
                intent != null
            }
        }
    }

    @Test
    fun pendingUpdateInstallsClearsAMissingFileAndDeletes() {
        // A 10-byte file serves as the downloaded APK and is stored as the pending update for
        // version 161 before launch.
        val apk = File(app.cacheDir, "updates/jalroren-vpn-161.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        val pending = PendingUpdate(161, "0.2.5", apk.absolutePath, "00", 1L)
        io { prefs.setPendingUpdate(pending) }
        finishOnboarding()
        launch().use {
            openSettings()
            waitFor("Скачано обновление 0.2.5 (161)")
            click("Установить")
            waitUntil { installerIntent() != null }

            // Delete clears the stored pending update and also removes the file.
            click("Удалить")
            waitUntil { io { prefs.pendingUpdate.first() } == null }
            assertFalse(apk.exists())

            // Stored again with the file already gone, install clears the pending update and
            // reports that the APK was not found.
            io { prefs.setPendingUpdate(pending) }
            waitFor("Скачано обновление 0.2.5 (161)")
            click("Установить")
            waitUntil { io { prefs.pendingUpdate.first() } == null }
            waitForToast("APK не найден")
        }
        // No installer intent is left at the end, and no request ever went to an /apk/ path.
        assertNull(installerIntent())
        assertTrue(servers.requests.none { it.path.startsWith("/apk/") })
    }
}
