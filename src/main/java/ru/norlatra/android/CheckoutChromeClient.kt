/*
 * Handles windows that checkout scripts try to open. A throwaway popup WebView is handed back to
 * the engine, and its first navigation is captured. The popup is then destroyed, so its URL ends
 * up with navigate or in the opening view rather than in a separate window.
 */
package ru.norlatra.android

import android.content.Context
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import ru.norlatra.android.CheckoutSheetContent.Companion.navigate

/**
 * window.open() from checkout JS: the popup's first URL goes through navigate,
 * otherwise it is loaded in the opening WebView.
 */
class CheckoutChromeClient(
    private val hostedContext: Context,
    private val context: Context,
    private val webView: WebView,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message,
    ): Boolean {
        // Built from hostedContext, whereas navigate is given the other context.
        val popup = WebView(hostedContext)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                // A false result from navigate means it did not take the URL, so the page that
                // called window.open loads it instead.
                if (!navigate(context, webView, loading, error, request.url)) {
                    view.loadUrl(request.url.toString())
                }
                // The popup serves only this single URL. Returning true stops it from loading the
                // URL itself.
                v.destroy()
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        resultMsg.sendToTarget()
        return true
    }
}
