package com.jalroren.vpn.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.jalroren.vpn.ui.theme.JalrorenColors

/**
 * Single-line field for an activation code. The keyboard's done action activates, the same as
 * the button below it; isError outlines the field in the error colour.
 */
@Composable
fun ActivationCodeInput(
    code: String,
    onCode: (String) -> Unit,
    onAct: () -> Unit,
    isError: Boolean = false,
) {
    OutlinedTextField(
        value = code,
        onValueChange = onCode,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        isError = isError,
        placeholder = { Text("OTL-XXX-XXX-XXX", color = JalrorenColors.WhiteA40) },
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onAct() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = JalrorenColors.TextPrimary,
            unfocusedTextColor = JalrorenColors.TextPrimary,
            focusedBorderColor = JalrorenColors.Amber,
            unfocusedBorderColor = JalrorenColors.Border,
            errorBorderColor = JalrorenColors.Error,
            cursorColor = JalrorenColors.Amber,
        ),
    )
}
