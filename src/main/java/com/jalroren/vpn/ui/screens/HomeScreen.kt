/*
 * Renders the main VPN screen from two view-model flows, the connection state and the kill-switch
 * flag, which are collected with lifecycle awareness and read on every recomposition. HomeScreen
 * lays out a header, a centred column with the power control and status lines, and a bottom speed
 * area. The private helpers get the collected values as plain parameters and never read the view
 * model themselves. Only the power button's toggle and the header's notification callback send
 * anything back. Fixed-height boxes keep the layout steady as optional lines appear and vanish.
 */
package com.jalroren.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalroren.vpn.data.VpnState
import com.jalroren.vpn.data.VpnStatus
import com.jalroren.vpn.ui.components.OrbitalPower
import com.jalroren.vpn.ui.components.PillBadge
import com.jalroren.vpn.ui.theme.JalrorenColors
import com.jalroren.vpn.viewmodel.VpnViewModel

/**
 * HomeScreen — главный экран:
 *  - header: заголовок + бейдж сплит-роутинга + NotificationsNone
 *  - центр: OrbitalPower, статус, таймер / ошибка, индикатор сплит-роутинга, бейдж reconnect / kill switch
 *  - ниже: скорости Upload / Download (Green ↑ / ↓)
 */
@Composable
fun HomeScreen(
    vm: VpnViewModel,
    onOpenNotifications: () -> Unit,
    splitRoutingEnabled: Boolean = true,
    excludedAppsCount: Int = 0,
    modifier: Modifier = Modifier,
) {
    // The delegate makes every read of s subscribe this composition, so each new state value
    // emitted by the view model recomposes the screen.
    val s by vm.state.collectAsStateWithLifecycle()
    // The kill flag drives the power control, the status colour and the badge below the status
    // together, so all three change in the same recomposition.
    val kill by vm.killSwitchEnabled.collectAsStateWithLifecycle()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(JalrorenColors.Background),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Header
        Header(onOpenNotifications, splitRoutingEnabled)

        // Center — OrbitalPower
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Spacer(Modifier.height(20.dp))
            // serverAvailable is fixed to true, so this screen never tells the control that the
            // server is unavailable.
            OrbitalPower(
                state = s,
                killSwitchEnabled = kill,
                serverAvailable = true,
                onClick = { vm.toggleVpn("HomeScreen:powerButton") },
            )
            Spacer(Modifier.height(12.dp))

            // Status и статус-текст
            val statusColor = statusColor(s, kill)
            // The text comes from the status label and its colour from statusColor, so kill switch
            // and connection status together decide how it looks.
            Text(
                text = s.status.label,
                color = statusColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The fixed 24dp height keeps this slot the same size whether it shows the timer, an
            // error or nothing, so the content above and below does not move.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .padding(top = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The connected case is checked first, so the timer wins over any error message;
                // the duration is cut to whole seconds before it is formatted.
                if (s.isConnected) {
                    Text(
                        text = formatDuration(s.connectedDuration.inWholeSeconds),
                        color = JalrorenColors.WhiteA50,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                } else if (s.status == VpnStatus.Error && s.errorMessage != null) {
                    // An error line appears only when the status is Error and a message is
                    // present; any other state leaves the slot empty.
                    Text(
                        text = s.errorMessage ?: "",
                        color = JalrorenColors.Error,
                        fontSize = 13.sp,
                    )
                }
            }
            // Индикатор split-routing
            val splitLabel = if (splitRoutingEnabled) {
                // With excludedAppsCount = 3 this reads "ВКЛ (3 исключений)"; a count of zero or
                // below shows the empty-list text instead.
                if (excludedAppsCount > 0) "Сплит-роутинг: ВКЛ (${excludedAppsCount} исключений)" else "Сплит-роутинг: ВКЛ (список пуст)"
            } else "Сплит-роутинг: ВЫКЛ"
            Text(
                text = splitLabel,
                color = JalrorenColors.WhiteA50,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp),
            )

            // Бейдж ниже статуса (reconnect / killswitch)
            Box(
                modifier = Modifier
                    .height(28.dp)
                    .padding(top = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The combined case must be tested before plain reconnecting, otherwise the
                // reconnect badge would always win and the traffic-blocked message would never
                // show.
                if (s.isReconnecting && kill) {
                    PillBadge(
                        text = "Соединение разорвано, трафик заблокирован",
                        textColor = JalrorenColors.Amber,
                        leadingIcon = Icons.Filled.Shield,
                        bgColor = JalrorenColors.AmberA20,
                        borderColor = JalrorenColors.Amber,
                    )
                } else if (s.isReconnecting) {
                    PillBadge(
                        text = "Восстановление соединения…",
                        textColor = JalrorenColors.Amber,
                        leadingIcon = Icons.Filled.Shield,
                        bgColor = JalrorenColors.AmberA20,
                        borderColor = JalrorenColors.Amber,
                    )
                } else if (kill) {
                    // The kill-switch badge shows only when no reconnect is in progress; with
                    // neither condition the slot stays empty but keeps its 28dp.
                    PillBadge(
                        text = "Kill Switch включён",
                        textColor = JalrorenColors.Error,
                        leadingIcon = Icons.Filled.Shield,
                        bgColor = JalrorenColors.ErrorA38,
                        borderColor = JalrorenColors.Error,
                    )
                }
            }
        }

        // Bottom — Скорости
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Speeds are drawn only while connected; the 64dp box keeps the bottom space reserved
            // when they are hidden.
            if (s.isConnected) {
                SpeedRow(s)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun Header(onOpenNotifications: () -> Unit, splitRoutingEnabled: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 16.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Jalroren VPN",
            color = JalrorenColors.TextPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        // The header badge reflects only the on/off flag, not how many apps are excluded; that
        // detail is in the centre column.
        PillBadge(
            text = if (splitRoutingEnabled) "Сплит: ON" else "Сплит: OFF",
            textColor = if (splitRoutingEnabled) JalrorenColors.Amber else JalrorenColors.WhiteA60,
            leadingIcon = Icons.AutoMirrored.Filled.AltRoute,
        )
        Spacer(Modifier.width(8.dp))
        // Clip comes before clickable, so the press ripple stays inside the rounded shape; the
        // border uses the same shape so its outline matches the clip.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(JalrorenColors.Surface)
                .border(1.dp, JalrorenColors.Border, RoundedCornerShape(10.dp))
                .clickable(onClick = onOpenNotifications),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription gives screen readers a label for the icon-only button.
            Icon(
                imageVector = Icons.Filled.NotificationsNone,
                contentDescription = "Уведомления",
                tint = JalrorenColors.TextPrimary,
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape),
            )
        }
    }
}

@Composable
private fun SpeedRow(s: VpnState) {
    // SpaceEvenly spreads the upload and download items over the padded width with equal gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpeedItem(
            icon = Icons.Filled.ArrowUpward,
            label = "Upload",
            value = formatSpeed(s.uploadSpeed),
        )
        SpeedItem(
            icon = Icons.Filled.ArrowDownward,
            label = "Download",
            value = formatSpeed(s.downloadSpeed),
        )
    }
}

@Composable
private fun SpeedItem(icon: ImageVector, label: String, value: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The label is reused as the icon's contentDescription, so each arrow is announced as
        // Upload or Download.
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = JalrorenColors.Green,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = value,
            color = JalrorenColors.TextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(1.dp))
        Text(
            text = label,
            color = JalrorenColors.WhiteA60,
            fontSize = 10.sp,
        )
    }
}

/**
 * The first matching branch wins: connected with kill switch gives Error, so that combination is
 * never Green; Connecting, Disconnecting and Reconnecting give Amber; Error gives Error; anything
 * else, such as disconnected, gives WhiteA50.
 */
private fun statusColor(s: VpnState, kill: Boolean): Color = when {
    kill && s.isConnected -> JalrorenColors.Error
    s.status == VpnStatus.Connected -> JalrorenColors.Green
    s.status == VpnStatus.Connecting || s.status == VpnStatus.Disconnecting || s.status == VpnStatus.Reconnecting -> JalrorenColors.Amber
    s.status == VpnStatus.Error -> JalrorenColors.Error
    else -> JalrorenColors.WhiteA50
}

/**
 * Splits seconds into hours, minutes and seconds, for example 3725 gives h=1, m=125/60=2, s=5,
 * formatted "01:02:05".
 */
private fun formatDuration(totalSeconds: Long): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    // %02d sets a minimum width, not a cap, so 360000 seconds prints as "100:00:00".
    return String.format("%02d:%02d:%02d", h, m, s)
}

/**
 * Uses 1024-based steps: 1023 gives "1023 B/s", 1536 gives "1.5 KB/s", and 1048576 gives "1.0
 * MB/s"; the decimal separator follows the default locale.
 */
private fun formatSpeed(bytesPerSec: Long): String {
    return when {
        bytesPerSec < 1024 -> "$bytesPerSec B/s"
        bytesPerSec < 1024 * 1024 -> "%.1f KB/s".format(bytesPerSec / 1024.0)
        else -> "%.1f MB/s".format(bytesPerSec / (1024.0 * 1024.0))
    }
}
