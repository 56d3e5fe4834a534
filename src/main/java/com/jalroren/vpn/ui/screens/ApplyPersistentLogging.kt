package com.jalroren.vpn.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalroren.vpn.JalrorenApp
import com.jalroren.vpn.data.PreferencesRepository

internal suspend fun applyPersistentLogging(
    prefs: PreferencesRepository,
    enabled: Boolean,
    context: Context,
    logFileSizeBytes: MutableState<Long>,
) {
    // Saved before the capture starts or stops, even when the context isn't JalrorenApp.
    prefs.setPersistentLogging(enabled)
    // Without JalrorenApp nothing starts or stops and the size shows 0.
    val app = context.applicationContext as? JalrorenApp
    if (enabled) {
        app?.logCapture?.start(app.applicationScope)
        Toast
            .makeText(context, "Логи будут писаться в файл (до 10 МБ)", Toast.LENGTH_SHORT)
            .show()
    } else {
        app?.logCapture?.stop()
    }
    // Reread after start/stop so the shown size matches the file.
    logFileSizeBytes.value = app?.logCapture?.fileSize() ?: 0L
}
