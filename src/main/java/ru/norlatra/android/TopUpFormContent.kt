/*
 * Renders a top-up amount form inside a column: a text field and preset chips both read and write
 * one caller-owned amount string, so typing and tapping stay in sync.
 */
package ru.norlatra.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.TopUpFormContent(amount: MutableState<String>, account: Account) {
    Text("Сумма пополнения", color = muted, fontSize = 14.sp)
    // Stores the text exactly as typed, without parsing or validation; the decimal keyboard is
    // only an input hint.
    OutlinedTextField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(), suffix = { Text("₽") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A chip shows as selected only on an exact string match, so typing "500.00" highlights
        // none, and tapping a chip replaces whatever was typed.
        listOf("300", "500", "1000").forEach { value -> FilterChip(amount.value == value, onClick = { amount.value = value }, label = { Text(value) }) }
    }
    Text("На лицевой счёт ${account.number}", color = muted, fontSize = 12.sp)
}
