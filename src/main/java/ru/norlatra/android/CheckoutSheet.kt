/*
 * Shows a web page in a full-screen dialog with a close button, and is used for payment checkout.
 * CheckoutSheet only turns a PaymentCheckout into a title and forwards its url to WebSheet in
 * payment mode. WebSheet keeps loading, error and WebView state across recompositions and passes
 * them to CheckoutSheetContent, which draws inside the Scaffold padding.
 */
package ru.norlatra.android

import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Composable
fun CheckoutSheet(checkout: PaymentCheckout, onClose: () -> Unit) {
    // The title picks the method from checkout.sbp and shows the amount as given; for example, sbp
    // false with 500 gives Оплата картой: 500 ₽.
    WebSheet(if (checkout.sbp) "Оплата через СБП: ${checkout.amount} ₽" else "Оплата картой: ${checkout.amount} ₽", checkout.url, true, onClose)
}

/**
 * A full-screen sheet with one WebView; payment mode adds the "Готово" button.
 */
@Composable
fun WebSheet(title: String, url: String, payment: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val browser = remember { mutableStateOf<WebView?>(null) }
    // The effect is keyed on url: a new url disposes the old effect before a new one starts, and
    // leaving composition disposes it too, each time through BrowserDisposer with the shared
    // holder.
    DisposableEffect(url) { BrowserDisposer(browser) }
    // usePlatformDefaultWidth false lets the dialog span the whole screen; dismissing it calls
    // onClose, just like the close icon does.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = { IconButton(onClose) { Icon(Icons.Default.Close, "Закрыть") } },
                )
            },
            content = { CheckoutSheetContent(payment, onClose, context, url, loading, error, browser)(it) },
        )
    }
}

/** Only an https fallback may be loaded in the payment WebView. */
internal fun String?.safePaymentFallback(): String? = this?.toHttpUrlOrNull()?.takeIf { it.isHttps }?.toString()
