package com.jalroren.vpn.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.jalroren.vpn.data.UpdateInfo
import com.jalroren.vpn.ui.theme.JalrorenColors

/**
 * Offers a newer version. «Пропустить» and dismissal both go to onDismiss; the caller decides
 * whether that records the version as skipped.
 */
@Composable
fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit, onInstall: () -> Unit) {
    val sizeMb = "%.1f".format(info.size / 1024.0 / 1024.0)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onInstall) { Text("Установить", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Пропустить") }
        },
        title = {
            Text("Доступно обновление", color = JalrorenColors.TextPrimary, fontWeight = FontWeight.SemiBold)
        },
        text = {
            // The changelog line is left out when the manifest has none.
            val changelog = if (info.changelog.isBlank()) "" else "\n\n${info.changelog}"
            Text(
                "Версия ${info.name} (${info.code}), $sizeMb МБ$changelog",
                color = JalrorenColors.WhiteA60,
                fontSize = 14.sp,
            )
        },
        containerColor = JalrorenColors.Surface,
    )
}
