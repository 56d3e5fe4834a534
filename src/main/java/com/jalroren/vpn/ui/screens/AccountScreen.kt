/*
 * Renders the account screen of the VPN app: it watches the account state exposed by
 * AccountViewModel and shows either a card for an active subscription, or an activation form with
 * a card that points to the Telegram bot. The code being typed is kept in this screen's own
 * saveable state, not in the view model. It is passed to vm.activate only when the user submits.
 * The Error and Activating states drive the form's error line and the disabled button with a
 * spinner.
 */
package com.jalroren.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalroren.vpn.ui.components.ActivationCodeInput
import com.jalroren.vpn.ui.theme.JalrorenColors
import com.jalroren.vpn.viewmodel.AccountUiState
import com.jalroren.vpn.viewmodel.AccountViewModel

@Composable
fun AccountScreen(vm: AccountViewModel, onOpenTelegramBot: () -> Unit, modifier: Modifier = Modifier) {
    // The state flow is collected only while the lifecycle is at least STARTED, so a hidden screen
    // does no collecting work; each new state triggers recomposition.
    val ui by vm.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed code across configuration changes and saved-state
    // restoration. Because it lives here, it survives state changes such as Error to Activating
    // without the view model storing it.
    var code by rememberSaveable { mutableStateOf("") }
    val scroll = rememberScrollState()
    Column(modifier.fillMaxSize().background(JalrorenColors.Background).verticalScroll(scroll).padding(20.dp)) {
        Text("Аккаунт", fontSize=22.sp, fontWeight= FontWeight.Bold, color=JalrorenColors.TextPrimary)
        Spacer(Modifier.height(24.dp))
        // ui is a delegated local, so Kotlin cannot smart-cast it after the is check; hence the
        // explicit cast on the next line.
        if (ui is AccountUiState.Active) {
            ActiveCard(ui as AccountUiState.Active)
        } else {
            // Every state other than Active lands here, so Error, Activating and any other variant
            // all show the form. The error flag and message come only from Error, the busy flag
            // only from Activating. The submit lambda reads code when it is invoked, so it sends
            // whatever is in the field at that moment.
            ActivationCard(code, { code=it }, ui is AccountUiState.Error, (ui as? AccountUiState.Error)?.message, ui is AccountUiState.Activating) { vm.activate(code) }
            Spacer(Modifier.height(20.dp))
            BotCard(onOpenTelegramBot)
        }
    }
}

@Composable
private fun ActivationCard(code: String, onCode: (String)->Unit, isError: Boolean, msg: String?, activating: Boolean, onAct: ()->Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
        .background(JalrorenColors.Surface).border(1.dp, JalrorenColors.Border, RoundedCornerShape(20.dp)).padding(20.dp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(64.dp).clip(CircleShape).background(JalrorenColors.AmberA20), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.PersonOutline, null, Modifier.size(32.dp), tint=JalrorenColors.Amber)
            }
            Spacer(Modifier.height(16.dp))
            Text("Ознакомительный режим", color=JalrorenColors.TextPrimary, fontSize=18.sp, fontWeight= FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text("Введите код из бота для активации подписки", color=JalrorenColors.WhiteA50, fontSize=14.sp, textAlign= TextAlign.Center)
        }
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
            Icon(Icons.Default.Key, null, Modifier.size(20.dp), tint=JalrorenColors.Amber)
            Spacer(Modifier.width(8.dp))
            Text("Код активации", color=JalrorenColors.TextPrimary, fontSize=16.sp, fontWeight= FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        // The field gets onAct as well, so submitting from the input triggers activation just like
        // the button does.
        ActivationCodeInput(code, onCode, onAct, isError=isError)
        // The message row needs both conditions: an Error with a null message only marks the field
        // as errored, with no text under it.
        if (isError && msg!=null) {
            Spacer(Modifier.height(8.dp)); Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
                Icon(Icons.Default.ErrorOutline, null, Modifier.size(14.dp), tint=JalrorenColors.Error)
                Spacer(Modifier.width(6.dp)); Text(msg, color=JalrorenColors.Error, fontSize=12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Disabling the button while activating blocks repeated taps during a pending request; the
        // disabled colours keep the amber look, only dimmer.
        Button(onClick=onAct, modifier=Modifier.fillMaxWidth(), enabled=!activating,
            shape=RoundedCornerShape(12.dp),
            colors=ButtonDefaults.buttonColors(containerColor=JalrorenColors.Amber, contentColor=JalrorenColors.Background,
                disabledContainerColor=JalrorenColors.AmberA20, disabledContentColor=JalrorenColors.Background),
            contentPadding= PaddingValues(vertical=14.dp)
        ) {
            // While busy, a spinner replaces the label. The fixed vertical content padding keeps
            // the button at about the same height in both cases.
            if (activating) CircularProgressIndicator(Modifier.size(20.dp), color=JalrorenColors.Background, strokeWidth=2.dp)
            else Text("Активировать", fontSize=15.sp, fontWeight= FontWeight.Bold)
        }
    }
}

@Composable
private fun ActiveCard(state: AccountUiState.Active) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
        .background(JalrorenColors.Surface).border(1.dp, JalrorenColors.GreenA80, RoundedCornerShape(20.dp)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(JalrorenColors.GreenA15), contentAlignment=Alignment.Center) {
            Icon(Icons.Default.Key, null, Modifier.size(32.dp), tint=JalrorenColors.Green)
        }
        Spacer(Modifier.height(16.dp))
        // Falls back to a generic label when there is no subscription object or no tariff name, so
        // the title is never empty because of missing data.
        Text(state.subscription?.tariffName ?: "Подписка", color=JalrorenColors.TextPrimary, fontSize=18.sp, fontWeight= FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("Активна", color=JalrorenColors.Green, fontSize=12.sp, fontWeight= FontWeight.SemiBold)
        Spacer(Modifier.height(20.dp))
        // Shows the stored raw code as given, not the text from the input field, so what the user
        // sees is the code the state holds.
        Text(state.code.raw, modifier=Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(JalrorenColors.Background).padding(10.dp),
            color=JalrorenColors.WhiteA60, fontSize=12.sp, textAlign=TextAlign.Center)
    }
}

@Composable
private fun BotCard(onOpenTelegramBot: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
        .background(JalrorenColors.Surface).border(1.dp, JalrorenColors.Border, RoundedCornerShape(20.dp)).padding(20.dp),
        horizontalAlignment=Alignment.CenterHorizontally) {
        Text("🦒", fontSize=40.sp)
        Spacer(Modifier.height(12.dp)); Text("Нет подписки?", color=JalrorenColors.TextPrimary, fontSize=16.sp, fontWeight= FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("Купите подписку в нашем Telegram-боте и получите код активации", color=JalrorenColors.WhiteA60, fontSize=13.sp, textAlign=TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(onClick=onOpenTelegramBot, modifier=Modifier.fillMaxWidth(),
            shape=RoundedCornerShape(12.dp),
            colors=ButtonDefaults.buttonColors(containerColor=JalrorenColors.Green, contentColor=JalrorenColors.Background),
            contentPadding=PaddingValues(vertical=14.dp)) {
            Text("Открыть Telegram-бота", fontSize=14.sp, fontWeight= FontWeight.Bold)
        }
    }
}
