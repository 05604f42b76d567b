/*
 * Renders the tariff block as a vertical stack of Text lines: a caption, the tariff name, the
 * speed in Мбит/с, the price formatted by money per month, and a status line.
 */
package ru.norlatra.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable fun ColumnScope.TariffHeader(account: Account) {
    Text("ВАШ ТАРИФ", color = Color.White.copy(alpha = .6f), fontSize = 11.sp)
    Text(account.tariff, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    Text("${account.speed} Мбит/с", color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.ExtraBold)
    Text("${money(account.price)} / месяц", color = Color.White, fontSize = 18.sp)
    // The blocked flag picks both the status wording and its color, so the two always match.
    Text(if (account.blocked) "Услуги приостановлены" else "Услуги активны",
        color = if (account.blocked) orange else Color(0xFF73DFAD), fontSize = 13.sp)
}
