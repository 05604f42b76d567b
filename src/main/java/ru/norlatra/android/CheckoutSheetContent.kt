/*
 * Renders the checkout sheet body inside the given padding: an optional done button, a progress
 * bar while loading, an error message with a retry button, and an embedded WebView. The WebView is
 * built once per context and URL and stored in the shared browser state. Its clients receive the
 * same loading and error states that the composable reads. navigate decides whether a URI stays in
 * the WebView: https and about:blank return false, bank and intent schemes go to an external
 * activity or a browser fallback, and every other URI returns true.
 */
package ru.norlatra.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Implements the composable function type directly, so an instance can be passed wherever content
 * taking PaddingValues is expected; all mutable state comes from the caller.
 */
internal class CheckoutSheetContent(
    private val payment: Boolean,
    private val onClose: () -> Unit,
    private val context: Context,
    private val url: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val browser: MutableState<WebView?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (payment) TextButton(onClose, Modifier.fillMaxWidth()) { Text("Готово") }
            if (loading.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = pink)
            }
            error.value?.let { message ->
                Column(Modifier.padding(18.dp)) {
                    Text(message, color = MaterialTheme.colorScheme.error)
                    // Clearing the error first hides the message; the reload is skipped while no
                    // view exists yet.
                    TextButton({ error.value = null; browser.value?.reload() }) { Text("Повторить") }
                }
            }
            // The factory is recreated only when the context or the URL changes.
            val webViewFactory = remember(context, url) {
                { hostedContext: Context ->
                    createWebView(url, browser, context, loading, error, hostedContext)
                }
            }
            AndroidView(factory = webViewFactory, modifier = Modifier.fillMaxSize())
        }
    }

    companion object {
        /**
         * Builds a checkout WebView with the factory context [hostedContext] and starts loading [url].
         */
private fun createWebView(
    url: String,
    browser: MutableState<WebView?>,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    hostedContext: Context,
): WebView {
    // Keep a reference so the sheet can reload and dispose the view.
    val view = WebView(hostedContext).also { browser.value = it }
    view.settings.javaScriptEnabled = true
    view.settings.domStorageEnabled = true
    // File and content access stay off and mixed content is refused, while JavaScript, DOM storage
    // and third-party cookies are enabled.
    view.settings.allowFileAccess = false
    view.settings.allowContentAccess = false
    view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    view.settings.setSupportMultipleWindows(true)
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
    // Both clients get the loading and error states that this composable renders.
    view.webViewClient = CheckoutWebViewClient(context, view, loading, error)
    view.webChromeClient = CheckoutChromeClient(hostedContext, context, view, loading, error)
    view.loadUrl(url)
    return view
}

internal fun navigate(
    context: Context,
    webView: WebView,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    uri: Uri,
): Boolean {
    if (uri.scheme == "https" || uri.toString() == "about:blank") return false
    // Banking apps are optional. Read the browser fallback before launching the app.
    val intent = uri.scheme == "intent" || listOf(
        "sberpay",
        "sberbankonline",
        "tinkoffbank",
        "alfabank",
        "sbp",
    ).contains(uri.scheme)
    // The regex must match the whole scheme, so bank12 qualifies but mybank1 does not.
    if (intent || uri.scheme?.matches(Regex("bank[0-9]+")) == true) {
        var fallbackUrl: String? = null
        try {
            val external = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            } else {
                // Bank schemes are opened directly as a VIEW intent.
                Intent(Intent.ACTION_VIEW, uri)
            }
            fallbackUrl = external.getStringExtra("browser_fallback_url").safePaymentFallback()
            // Only a data URI with an allowed scheme is launched; an intent without data or with
            // another scheme skips to the fallback.
            external.data?.takeIf { candidate ->
                candidate.scheme?.matches(Regex("bank[0-9]+")) == true ||
                    candidate.scheme in listOf(
                        "https",
                        "sberpay",
                        "sberbankonline",
                        "tinkoffbank",
                        "alfabank",
                        "sbp",
                    )
            }?.let { candidate ->
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, candidate).addCategory(Intent.CATEGORY_BROWSABLE)
                )
                return true
            }
        } catch (e: Exception) {
            // A link that cannot be opened falls through to the fallback or the error message.
        }
        // When no fallback remains, loading stops and the error block with its retry button
        // appears.
        fallbackUrl?.let { webView.loadUrl(it) } ?: run {
            loading.value = false
            error.value = "Приложение банка не установлено. Вернитесь к выбору банка или оплатите картой."
        }
    }
    // Unhandled schemes such as mailto are also consumed without any action.
    return true
}
    }
}
