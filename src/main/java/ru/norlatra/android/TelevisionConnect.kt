/*
 * Collects a phone number for creating a 24ТВ account, and its button only raises a flag. The
 * caller owns phoneState, confirmState and busy, so acting on the flag is left to the caller.
 */
package ru.norlatra.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable private fun ColumnScope.TelevisionConnect(
    phoneState: MutableState<String>,
    busy: Boolean,
    confirmState: MutableState<Boolean>
) {
    Text("Подключение 24ТВ", fontWeight = FontWeight.Bold)
    OutlinedTextField(
        phoneState.value, { phoneState.value = it },
        Modifier.fillMaxWidth(),
        label = { Text("Номер телефона") },
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )

    PrimaryButton(
        "Создать аккаунт 24ТВ",
        !busy && phoneState.value.filter { it.isDigit() }.length >= 10
    ) {
        // Nothing is submitted here; the click just sets confirmState to true.
        confirmState.value = true
    }
}
