/*
 * Drives the payment sheet's URL routing by calling the WebView clients the sheet installed,
 * through Robolectric shadows, and then checking which activity was started and which URL the
 * WebView was told to load. The @Before step opens the top-up page, taps pay and waits for the
 * card sheet, so every test begins with the sheet's WebView in hand. req builds a fake request and
 * go feeds it to shouldOverrideUrlLoading. started pops the next started intent and loaded reads
 * the last URL given to loadUrl.
 */
package ru.norlatra.android

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** navigate's rules, through the clients the payment sheet installs on its WebView. */
class CheckoutNavigationTest : PaymentSheetTest() {
    private lateinit var view: WebView

    @Before
    fun openSheet() {
        openTopUp()
        tap("Оплатить")
        waitFor("Оплата картой")
        view = sheetWebView()
    }

    /**
     * Only the URL and the main-frame flag vary. The method, gesture, redirect flag and headers
     * are fixed, so the routing under test can depend only on the URL and the frame.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The result is the client's answer: false leaves the load to the WebView, and true means the
     * app handled the URL itself.
     */
    private fun go(url: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, req(url))
    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one start, and null
     * means nothing new was started since the last call.
     */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private fun loaded() = shadowOf(view).lastLoadedUrl

    @Test
    fun httpsStaysAndBankLinksOpenTheBankApp() {
        assertFalse(go("https://yookassa.example/3ds"))
        assertNull(started())
        mapOf(
            "sberpay://pay?id=1" to "sberpay://pay?id=1",
            "bank100000000111://pay" to "bank100000000111://pay",
            "intent://pay#Intent;scheme=tinkoffbank;package=com.bank;end" to "tinkoffbank://pay",
        ).forEach { (link, target) ->
            assertTrue(go(link))
            val intent = started()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(target, intent.dataString)
            // Every bank intent must be a browsable VIEW intent.
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
    }

    @Test
    fun otherIntentLinksLoadTheHttpsFallbackElseShowTheBankMessage() {
        val card = "https://pay.example/card"
        // The fallback is URL-encoded inside the fragment, and the test expects the decoded https
        // address to be loaded into the sheet without any activity being started.
        assertTrue(go("intent://pay#Intent;scheme=market;S.browser_fallback_url=${Uri.encode(card)};end"))
        assertNull(started())
        assertEquals(card, loaded())
        // An http fallback is not loaded: loaded() still holds the card URL from the previous
        // step, and the bank-not-installed message appears instead.
        assertTrue(go("intent://pay#Intent;scheme=market;S.browser_fallback_url=${Uri.encode("http://pay.example/x")};end"))
        assertNull(started())
        assertEquals(card, loaded())
        waitFor("Приложение банка не установлено. Вернитесь к выбору банка или оплатите картой.")
        // While that message shows, no indeterminate progress indicator may remain.
        app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
    }

    @Test
    fun mainFrameErrorShowsAndRetryReloads() {
        val text = "Не удалось загрузить страницу. Проверьте интернет и повторите попытку."
        val e = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "dns"
        }
        // A failed subresource (main = false) must not raise the page error. waitForIdle lets any
        // pending UI update land before the count of zero is checked.
        shadowOf(view).webViewClient.onReceivedError(view, req("https://yookassa.example/a.png", main = false), e)
        app.waitForIdle()
        app.onAllNodesWithText(text).assertCountEquals(0)
        shadowOf(view).webViewClient.onReceivedError(view, req("https://yookassa.example/checkout"), e)
        waitFor(text)
        tap("Повторить")
        gone(text)
        // Retry hides the message and calls reload exactly once.
        assertEquals(1, shadowOf(view).reloadInvocations)
    }

    @Test
    fun windowOpenHandsItsFirstUrlToNavigate() {
        // popup imitates window.open. onCreateWindow gets isDialog false and isUserGesture true,
        // along with a message carrying a WebViewTransport, and it must return true. The child
        // WebView that the chrome client placed in the transport then receives the URL through its
        // own client.
        fun popup(url: String) {
            val transport = view.WebViewTransport()
            assertTrue(shadowOf(view).webChromeClient.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
            shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, req(url))
        }
        popup("sberpay://pay")
        assertEquals("sberpay://pay", started()!!.dataString)
        // The https popup URL ends up in loaded(), which reads the sheet's main WebView and not
        // the popup, so the first popup URL is loaded into the sheet itself.
        popup("https://yookassa.example/3ds")
        assertEquals("https://yookassa.example/3ds", loaded())
    }
}
