package ru.norlatra.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable fun ColumnScope.TariffServices(a: Account) {
    // Each entry is split into name and price, giving one row per service. An empty map renders
    // nothing.
    a.services.forEach { (n, p) -> ValueRow(n, money(p)) }
}
