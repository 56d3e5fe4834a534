/*
 * Draws a full-width bottom bar of four tab buttons and reports taps back to the caller. BottomNav
 * holds no state. It passes the current HomeTab and the callback to NavItem for each tab. NavItem
 * compares its own tab with the selection to pick its icon, colour and weight. The caller must
 * change selected after onSelect, or the highlight will not move.
 */
package com.jalroren.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AppBlocking
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.AppBlocking
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalroren.vpn.ui.theme.JalrorenColors

@Composable
fun BottomNav(
    selected: HomeTab,
    onSelect: (HomeTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceAround spreads the four fixed-width items evenly and leaves half-gaps at both edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(JalrorenColors.BottomNav)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These calls set the tabs' left-to-right order. Each HomeTab value appears exactly once,
        // so exactly one item is active.
        NavItem(HomeTab.Vpn, selected, onSelect, Icons.Outlined.Shield, Icons.Filled.Shield, "VPN")
        NavItem(HomeTab.Exclusions, selected, onSelect, Icons.Outlined.AppBlocking, Icons.Filled.AppBlocking, "Исключения")
        NavItem(HomeTab.Account, selected, onSelect, Icons.Outlined.Person, Icons.Filled.Person, "Аккаунт")
        NavItem(HomeTab.More, selected, onSelect, Icons.Outlined.Settings, Icons.Filled.Settings, "Ещё")
    }
}

@Composable
private fun NavItem(
    tab: HomeTab,
    selected: HomeTab,
    onSelect: (HomeTab) -> Unit,
    icon: ImageVector,
    activeIcon: ImageVector,
    label: String,
) {
    // Only this comparison drives the highlight. The active tab gets the filled icon, amber colour
    // and semibold label, and the others get the outlined icon and dimmed colour.
    val isActive = tab == selected
    val color = if (isActive) JalrorenColors.Amber else JalrorenColors.WhiteA60

    // clickable comes before padding, so the tap area includes the padding. Tapping the already
    // active tab still calls onSelect.
    Column(
        modifier = Modifier
            .width(80.dp)
            .clickable { onSelect(tab) }
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the content description, so screen readers announce the visible
        // text.
        Icon(
            imageVector = if (isActive) activeIcon else icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = color,
        )
        Spacer(modifier = Modifier.size(4.dp))
        Text(
            text = label,
            color = color,
            fontSize = 10.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
