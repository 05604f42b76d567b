/*
 * Renders one collapsible FAQ entry: a tappable title row with an expand or collapse icon, with
 * the answer shown beneath it only while the shared state holds this entry's title. Because every
 * entry reads the same single string, only entries whose title matches it are open, so opening one
 * closes the previous one, and entries with identical titles open together.
 */
package ru.norlatra.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.FaqItemPanel(
    expanded: MutableState<String>,
    title: String,
    answer: String
) {
    // Tapping toggles the entry: if the state already equals this title it is cleared, closing the
    // entry, otherwise it is set to this title, replacing whichever title was open.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { expanded.value = if (expanded.value == title) "" else title },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all width left after the icon, so the icon stays at the row's
        // end.
        Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Icon(
            imageVector = if (expanded.value == title) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            null,
            tint = pink
        )
    }
    // The answer goes into the enclosing column below the row, and only while this entry is the
    // open one.
    if (expanded.value == title) Text(answer, color = muted, fontSize = 14.sp)
}
