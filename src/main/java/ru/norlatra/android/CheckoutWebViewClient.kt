/*
 * Turns main-frame page events from a checkout WebView into two Compose states. Loading is set
 * true when a page starts and false when it finishes or fails. Error holds a user-facing message
 * after a failed main-frame load and is cleared when the next page starts. Every URL load request
 * is first offered to navigate.
 */
package ru.norlatra.android

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import ru.norlatra.android.CheckoutSheetContent.Companion.navigate

class CheckoutWebViewClient(
    private val context: Context,
    private val webView: WebView,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : WebViewClient() {

    /**
     * True means navigate handled the URL and WebView cancels its own load. False lets WebView
     * load it normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        navigate(context, webView, loading, error, request.url)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        loading.value = true
        // Clearing the error here means a reload or new navigation hides the message left by an
        // earlier failure.
        error.value = null
    }

    override fun onPageFinished(view: WebView, url: String) {
        loading.value = false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, e: WebResourceError) {
        // Failed images, scripts and frames are ignored, so only a broken page itself shows the
        // message.
        if (request.isForMainFrame) {
            loading.value = false
            error.value = "Не удалось загрузить страницу. Проверьте интернет и повторите попытку."
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            loading.value = false
            // An HTTP status of 503, for example, produces a message ending in "(503)".
            error.value = "Платёжная страница временно недоступна (${response.statusCode})"
        }
    }
}
