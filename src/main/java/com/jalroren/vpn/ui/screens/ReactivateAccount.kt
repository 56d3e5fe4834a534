/*
 * Runs the account re-activation call as a suspending step, clears the caller's reactivating flag
 * once it finishes, and reports the outcome in a Toast.
 */
package com.jalroren.vpn.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalroren.vpn.viewmodel.AccountViewModel

/**
 * Re-activates the account. Shows a Toast on success/failure.
 */
internal suspend fun reactivateAccount(
    context: Context,
    accountVm: AccountViewModel,
    reactivating: MutableState<Boolean>
) {
    // An exception is treated like a false result, so it still clears the flag and shows the
    // failure Toast.
    val ok = runCatching { accountVm.reActivate() }.getOrDefault(false)
    reactivating.value = false
    if (ok) {
        Toast.makeText(
            context,
            "Готово. Попробуйте подключиться снова.",
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Toast.makeText(
            context,
            "Не удалось. Откройте Account и введите код заново.",
            Toast.LENGTH_LONG
        ).show()
    }
}
