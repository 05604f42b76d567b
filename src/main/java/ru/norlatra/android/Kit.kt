/*
 * Holds the shared palette, the layout building blocks and the navigation chrome that the screens
 * are built from. PageColumn gives each screen its scrolling padded column, and Panel is the
 * rounded card that MenuRow, ValueRow, PrimaryButton and the screens' content sit in; money
 * formats amounts for display. The app bar title, the back arrow and the bottom bar are all driven
 * by the current route string checked against tabRoutes and screenTitles, and the bottom bar
 * navigates through the NavHostController with state saving.
 */
package ru.norlatra.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * These are opaque ARGB colours; pink doubles as the default MenuRow tint and the PrimaryButton
 * fill, and muted is used for secondary text.
 */
val paper = Color(0xFFF4F5F8)
val pink = Color(0xFFE4007C)
val muted = Color(0xFF6B7280)
val ink = Color(0xFF16213E)
val blue = Color(0xFF1E6FD9)
val green = Color(0xFF1E9E5A)
val orange = Color(0xFFF28C28)
val imageBackground = Color(0xFFE9ECF2)

@Composable
fun PageColumn(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here: padding applied after verticalScroll pads the scrolled content,
    // so the 16 dp margin scrolls with the content instead of clipping it at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

@Composable
fun Panel(modifier: Modifier = Modifier, color: Color = Color.White, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is appended to it, so a clickable passed
    // in covers the whole card. The colour defaults to white, and the dark panels pass ink.
    Surface(modifier.fillMaxWidth(), RoundedCornerShape(22.dp), color) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun Section(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // Without an action label only the title is drawn, and onAction can never fire.
        if (action != null) TextButton(onAction) { Text(action, color = pink) }
    }
}

@Composable
fun MenuRow(title: String, detail: String?, icon: ImageVector, tint: Color = pink, onClick: () -> Unit) {
    Panel(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The icon sits on a circle of its own tint at 12 % alpha, so each row's badge matches
            // its icon colour.
            Box(Modifier.size(42.dp).clip(CircleShape).background(tint.copy(alpha = .12f)), contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = tint)
            }
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                // A null detail drops the second line and leaves a single bold title.
                if (detail != null) Text(detail, color = muted, fontSize = 13.sp)
            }
            Icon(Icons.Default.ChevronRight, null, tint = muted)
        }
    }
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick,
        Modifier.fillMaxWidth().height(54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = pink),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
fun ValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes all the width the value leaves, which pushes the value to the
        // right edge.
        Text(label, Modifier.weight(1f), color = muted)
        Text(value, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

@Composable
fun EmptyState(title: String, detail: String, icon: ImageVector) {
    Column(Modifier.fillMaxWidth().padding(vertical = 36.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, Modifier.size(56.dp), tint = muted)
        Text(title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = muted, textAlign = TextAlign.Center)
    }
}

@Composable
fun HeroImage(drawable: Int) {
    Image(
        painterResource(drawable),
        null,
        Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(24.dp)),
        contentScale = ContentScale.Crop,
    )
}

/** Adds the rouble sign to a number; "—" and other non-numbers stay as they are. */
fun money(text: String): String = if (text.replace(',', '.').toBigDecimalOrNull() == null) text else "$text ₽"

@Composable
fun AppBarTitle(route: String) {
    // Routes missing from screenTitles fall back to a fixed app title instead of showing the route
    // string.
    Text(screenTitles[route] ?: "Norlatra", fontWeight = FontWeight.Bold)
}

/** Tabs are left through the bottom bar; every deeper route gets a back arrow. */
@Composable
fun AppBarNavigation(route: String, nav: NavHostController) {
    // popBackStack returns false when nothing is left to pop, and the tap then does nothing.
    if (route !in tabRoutes) IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
}

@Composable
fun RowScope.NavigationBarItems(route: String, nav: NavHostController) {
    // zip pairs the four icons with tabRoutes by position, so the icon order must follow
    // tabRoutes, and extra entries on either side are dropped. getValue throws for any tab absent
    // from screenTitles.
    listOf(Icons.Default.Home, Icons.Default.Payments, Icons.Default.Apps, Icons.Default.SupportAgent).zip(tabRoutes).forEach { (icon, tab) ->
        NavigationBarItem(
            route == tab,
            {
                // Tabs replace each other above home instead of stacking up.
                nav.navigate(tab) {
                    // Popping to home with saveState keeps the back stack of the tab being left,
                    // and restoreState brings it back when that tab is chosen again.
                    // launchSingleTop avoids a second copy when the current tab is tapped.
                    popUpTo("home") { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            { Icon(icon, null) },
            label = { Text(screenTitles.getValue(tab)) },
        )
    }
}

@Composable
fun VisibilityIcon(visible: Boolean) {
    // The icon shows the action rather than the state: while the password is visible, it offers
    // the crossed-out eye to hide it.
    Icon(if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility, if (visible) "Скрыть пароль" else "Показать пароль")
}

@Composable
fun RecoveryLabel() {
    Text("Забыли пароль?", color = pink)
}
