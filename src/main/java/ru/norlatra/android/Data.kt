package ru.norlatra.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Money and day counts stay text, so money() can add the sign to a number or pass "—" through
 * unchanged.
 */
data class Account(
    val number: String,
    val name: String,
    val address: String,
    val email: String,
    val phone: String,
    val homePhone: String,
    val balance: String,
    val blockDays: String,
    val tariff: String,
    val speed: String,
    val price: String,
    val blocked: Boolean,
    val recommendedPayment: String?,
    val payments: List<Payment>,
    val services: List<Pair<String, String>>,
    val tvConnected: Boolean,
    val tvPackages: List<TvPackage>,
)

/**
 * All fields are kept as the cabinet sends them. HistoryScreen shows amount through money().
 */
data class Payment(val date: String, val amount: String, val system: String)

data class TvPackage(val code: String, val name: String, val price: String)

/**
 * url is the link the sheet loads. sbp chooses its title: SBP or card.
 */
data class PaymentCheckout(val url: String, val amount: String, val sbp: Boolean)

data class Product(val id: Int, val name: String, val description: String, val price: String, val images: List<String>)

/**
 * route is the navigation target reached when the entry is tapped.
 */
data class ServiceEntry(val title: String, val detail: String, val route: String, val icon: ImageVector)

/**
 * starting stays true until the stored login has been read, so only the splash shows meanwhile.
 */
data class AccountState(
    val account: Account? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val checkout: PaymentCheckout? = null,
    val starting: Boolean = true,
)

/**
 * expired marks a login that the cabinet no longer accepts, so the stored one must be wiped.
 */
class BillingException(message: String, val expired: Boolean = false) : Exception(message)
