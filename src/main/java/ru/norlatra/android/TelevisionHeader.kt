/*
 * Draws the 24ТВ header: the logo at a fixed 105×45 dp, a two-line headline in white, and a dimmer
 * subtitle chosen by account.tvConnected.
 */
package ru.norlatra.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun ColumnScope.TelevisionHeader(account: Account) {
    Image(painterResource(R.drawable.twenty_four_t_v_logo), "24ТВ",
        modifier = Modifier.width(105.dp).height(45.dp))
    // The embedded \n breaks the headline onto two lines regardless of the available width.
    Text("Кино и телевидение\nв одном приложении",
        color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold)
    // Accounts with tvConnected see a note that the 24ТВ account is linked; all others see a
    // promotional line instead.
    Text(if (account.tvConnected) "Аккаунт 24ТВ подключён" else "Смотрите любимое на любом экране",
        color = Color.White.copy(alpha = .7f), fontSize = 14.sp)
}
