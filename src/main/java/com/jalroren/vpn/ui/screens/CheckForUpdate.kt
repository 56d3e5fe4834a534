/*
 * Checks for a newer build on the channel saved in preferences and reports the result through
 * Compose state or a toast.
 */
package com.jalroren.vpn.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalroren.vpn.BuildConfig
import com.jalroren.vpn.data.PreferencesRepository
import com.jalroren.vpn.data.UpdateChecker
import com.jalroren.vpn.data.UpdateInfo

import kotlinx.coroutines.flow.first

internal suspend fun checkForUpdate(
    prefs: PreferencesRepository,
    context: Context,
    pendingUpdate: MutableState<UpdateInfo?>,
    checking: MutableState<Boolean>,
) {
    try {
        // Takes only the current value of the beta flag, then stops collecting.
        val beta = prefs.betaChannelEnabled.first()
        val info = UpdateChecker(context).check(BuildConfig.VERSION_CODE, beta)
        // Null is shown as already being on the latest version; a found update goes into
        // pendingUpdate for the UI to read.
        if (info != null) {
            pendingUpdate.value = info
        } else {
            Toast
                .makeText(context, "У вас последняя версия", Toast.LENGTH_SHORT)
                .show()
        }
    } catch (_: Throwable) {
        Toast
            .makeText(context, "Не удалось проверить обновление", Toast.LENGTH_SHORT)
            .show()
    } finally {
        // Reset whether the check succeeded or threw, so the checking indicator ends in every
        // case.
        checking.value = false
    }
}
