/*
 * Shows a TV package's name and monthly price, with a button that calls go with a route string.
 */
package ru.norlatra.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable fun ColumnScope.TelevisionPackageItem(tvPackage: TvPackage, go: (String) -> Unit) {
    Text(tvPackage.name, fontSize = 21.sp, fontWeight = FontWeight.Bold)
    Text("${money(tvPackage.price)} / месяц", color = pink, fontWeight = FontWeight.Bold)
    // The route "channels" is fixed, so every package item passes the same value to go and the
    // package itself is not passed.
    TextButton(onClick = { go("channels") }, content = { Text("УЗНАТЬ БОЛЬШЕ") })
}
