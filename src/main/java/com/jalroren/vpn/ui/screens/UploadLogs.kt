/*
 * Captures logs through LogUploader, clears the caller's uploading flag, then shows a Toast with
 * either the uploaded size in bytes or the failure message.
 */
package com.jalroren.vpn.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalroren.vpn.data.LogUploader

internal suspend fun uploadLogs(
    context: Context,
    uploading: MutableState<Boolean>
) {
    val res = LogUploader(context).captureAndUpload()
    // The flag is reset only after captureAndUpload returns normally, and before either Toast is
    // shown.
    uploading.value = false
    when (res) {
        is LogUploader.Result.Success -> {
            Toast.makeText(
                context,
                "Логи отправлены (${res.sizeBytes} B)",
                Toast.LENGTH_SHORT
            ).show()
        }
        is LogUploader.Result.Failure -> {
            Toast.makeText(
                context,
                "Не отправлено: ${res.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
