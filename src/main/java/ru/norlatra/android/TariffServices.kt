/*
 * Emits one ValueRow per account.services entry, its price formatted by money.
 */
package ru.norlatra.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable fun ColumnScope.TariffServices(account: Account) {
    account.services.forEach { (name, price) -> ValueRow(name, money(price)) }
}
