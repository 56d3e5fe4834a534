/*
 * Shows a one-screen onboarding that offers to scan for installed apps, runs the scan in a
 * coroutine, and then asks for confirmation in a dialog before handing the package list to the
 * caller. Tapping the button sets the scanning flag. That restarts the keyed effect, which calls
 * the injected scanner and the label registry on the IO dispatcher and stores a found state. The
 * found state makes the private dialog appear. Its buttons clear the dialog state before invoking
 * the caller's apply or skip callbacks. The second overload wraps the first for callers that only
 * want a scan notification.
 */
package com.jalroren.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroren.vpn.data.RussianAppsRegistry
import com.jalroren.vpn.ui.theme.JalrorenColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Onboarding flow.
 *
 * The screen always starts in the intro view. Tapping "Просканировать"
 * runs [scanInstalled] off the main thread, fetches sample labels
 * and pops a confirmation dialog showing both the count and the
 * samples.
 *
 * Confirm → [onApplyScan] receives the found package list.
 * Dismiss → [onSkip]. The "Пропустить" button on the intro view
 * calls [onSkip] directly.
 */
@Composable
fun OnboardingScreen(
    onApplyScan: (List<String>) -> Unit,
    onSkip: () -> Unit,
    scanInstalled: () -> List<String>,
    modifier: Modifier = Modifier,
) {
    // Captured during composition so the effect can reach the package manager without reading
    // composition locals from inside the coroutine.
    val context = LocalContext.current
    var scanning by remember { mutableStateOf(false) }
    // Starts hidden. It becomes visible only once a scan has finished, and the dialog callbacks
    // hide it again.
    var dialogState by remember { mutableStateOf<DialogState>(DialogState.Hidden) }

    // Keyed on the flag, so every flip restarts this block: false→true runs the scan, and the
    // reset to false at the end relaunches it only to hit the early return.
    LaunchedEffect(scanning) {
        if (!scanning) return@LaunchedEffect
        // The package count shown later comes from this call, while the sample labels come from a
        // separate registry lookup, so the labels are not derived from this list.
        val packages = withContext(Dispatchers.IO) { scanInstalled() }
        // Resolve sample labels off the main thread as well.
        val labels = withContext(Dispatchers.IO) {
            RussianAppsRegistry.installedRussianAppLabels(context.packageManager)
        }
        // The flag is cleared before the dialog is shown, which re-enables the button and swaps
        // the spinner back to its label.
        scanning = false
        dialogState = DialogState.Found(packages = packages, sampleLabels = labels)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(JalrorenColors.Background)
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spacer weights 2, 2, 1 and 1 share the leftover height in thirds and sixths; with
        // 600 dp free, the spacers get 200, 200, 100 and 100, keeping the logo above centre.
        Spacer(Modifier.weight(2f))
        Text("🦒", fontSize = 72.sp)
        Spacer(Modifier.height(20.dp))
        Text(
            "Jalroren VPN",
            color = JalrorenColors.TextPrimary,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Умный VPN для России",
            color = JalrorenColors.WhiteA50,
            fontSize = 16.sp,
        )

        Spacer(Modifier.weight(2f))

        // Explanation card (rounded surface + amber accent).
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(JalrorenColors.Surface)
                .border(1.dp, JalrorenColors.Border, RoundedCornerShape(20.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Rounded.Apps,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = JalrorenColors.Amber,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Найти российские приложения",
                color = JalrorenColors.TextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Мы автоматически найдём банки, госуслуги и другие приложения, " +
                        "которые должны работать без VPN.",
                color = JalrorenColors.WhiteA60,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.weight(1f))

        // Disabled while a scan runs. The guard in onClick also keeps a second tap, landing before
        // recomposition, from setting the flag again.
        Button(
            onClick = {
                if (!scanning) scanning = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !scanning,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = JalrorenColors.Amber,
                contentColor = JalrorenColors.Background,
            ),
        ) {
            if (scanning) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = JalrorenColors.Background,
                    strokeWidth = 2.dp,
                )
                // Gap between spinner and text inside the button's row content.
                Spacer(Modifier.size(12.dp))
                Text("Сканируем…", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("Просканировать", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(12.dp))

        // Stays enabled during a scan, so skipping can happen while the effect is still running.
        TextButton(
            onClick = onSkip,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) {
            Text(
                "Пропустить",
                color = JalrorenColors.WhiteA60,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.weight(1f))
    }

    // Placed after the column so the dialog composes on top of the intro content. Hiding the state
    // before each callback closes the dialog even if the caller keeps this screen shown.
    when (val s = dialogState) {
        is DialogState.Hidden -> Unit
        is DialogState.Found -> {
            ScanResultDialog(
                count = s.packages.size,
                sampleLabels = s.sampleLabels,
                onApply = {
                    dialogState = DialogState.Hidden
                    onApplyScan(s.packages)
                },
                onSkip = {
                    dialogState = DialogState.Hidden
                    onSkip()
                },
            )
        }
    }
}

/**
 * Convenience overload without a scanner: tapping "Просканировать" calls
 * [onScan] (off the main thread) and the scan yields an empty list.
 */
@Composable
fun OnboardingScreen(
    onScan: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scanner reports the callback and then returns an empty list. The dialog therefore takes
    // its zero-count form, whose only button routes to onSkip.
    OnboardingScreen(
        onApplyScan = { onScan() },
        onSkip = onSkip,
        scanInstalled = { onScan(); emptyList() },
        modifier = modifier,
    )
}

/**
 * Builds the confirmation dialog from a count and sample labels. Zero and non-zero counts pick
 * different titles, bodies and buttons.
 */
@Composable
private fun ScanResultDialog(
    count: Int,
    sampleLabels: List<String>,
    onApply: () -> Unit,
    onSkip: () -> Unit,
) {
    // With count 3 the title reads "Найдено 3 российских приложений"; a count of 0 switches to the
    // not-found wording.
    val title = if (count == 0) {
        "Российские приложения не найдены"
    } else {
        "Найдено $count российских приложений"
    }
    // Labels ["A", "B"] become "A, B". An empty label list falls back to a fixed example line,
    // which is used only in the non-zero body.
    val sampleLine = sampleLabels.joinToString(", ").ifEmpty { "Сбер, Госуслуги, Яндекс Такси и др." }
    val body = if (count == 0) {
        "Мы не нашли установленных российских приложений. Вы сможете добавить их " +
                "вручную в разделе «Исключения»."
    } else {
        "Эти приложения ($sampleLine) будут работать без VPN, чтобы не было " +
                "предупреждений и блокировок. Применить?"
    }
    // Nothing is applied until the user explicitly confirms.
    AlertDialog(
        onDismissRequest = onSkip,
        confirmButton = {
            TextButton(onClick = if (count == 0) onSkip else onApply) {
                // With no results the confirm button is labelled OK and calls onSkip, so onApply
                // can only fire when count is above zero.
                Text(
                    if (count == 0) "OK" else "Применить",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = {
            if (count > 0) {
                // A separate decline button exists only when there is something to apply. Tapping
                // outside the dialog still routes to onSkip through onDismissRequest.
                TextButton(onClick = onSkip) { Text("Пока не надо") }
            }
        },
        title = {
            Text(title, color = JalrorenColors.TextPrimary, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Text(
                body,
                color = JalrorenColors.WhiteA60,
                fontSize = 14.sp,
            )
        },
        containerColor = JalrorenColors.Surface,
    )
}
