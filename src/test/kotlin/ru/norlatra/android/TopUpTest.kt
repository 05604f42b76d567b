/*
 * Provides a base for the payment tests that opens the top-up page and finds the WebView inside
 * the latest dialog. TopUpTest then checks that chosen or typed amounts open the card or SBP link
 * built from the account number and amount. It also checks that bad amounts open nothing and that
 * password recovery opens its page in a closable sheet.
 */
package ru.norlatra.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The payment tests' base: the top-up page and the sheet's WebView. */
abstract class PaymentSheetTest : AppTest() {
    fun sheetWebView(): WebView {
        // This is a depth-first search through the view tree that returns the first WebView in
        // child order.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The payment sheet must be the most recently shown dialog, or the search looks in the
        // wrong window.
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    fun openTopUp() {
        logIn()
        waitFor("Иванов Иван Иванович")
        tap("Пополнить баланс")
        waitFor("Оплатить")
    }

    /**
     * This waits up to 15 seconds until no node contains the text, even as a substring.
     */
    fun gone(text: String) = app.waitUntil(15_000) { app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
}

class TopUpTest : PaymentSheetTest() {
    private fun pay(amount: String) {
        app.onNode(hasSetTextAction()).performTextReplacement(amount)
        tap("Оплатить")
    }

    private fun loaded() = shadowOf(sheetWebView()).lastLoadedUrl

    @Test
    fun cardChipOpensTheCardLinkAndDoneReloadsTheAccount() {
        openTopUp()
        tap("500")
        tap("Оплатить")
        waitFor("Оплата картой: 500 ₽")
        // The link carries the account number and the plain amount, in the form
        // "?account=…&amount=500".
        assertEquals("https://yookassa.example/checkout?account=100234&amount=500", loaded())
        // Only this direct credit adds money. After "Готово" and returning, the reloaded balance
        // must include the 500.
        cabinet.credit("ivanov", "500")
        tap("Готово")
        gone("Оплата картой")
        app.onNodeWithContentDescription("Назад").performClick()
        waitFor("850.00 ₽")
    }

    @Test
    fun typedAmountBySbpOpensTheSbpLink() {
        openTopUp()
        tap("СБП")
        // A comma is accepted as the decimal separator: "1,5" shows as 1.5 in the title and is
        // sent as amount=1.5.
        pay("1,5")
        waitFor("Оплата через СБП: 1.5 ₽")
        assertEquals("https://qr.nspk.example/pay?account=100234&amount=1.5", loaded())
        app.onNodeWithContentDescription("Закрыть").performClick()
        gone("Оплата через СБП")
    }

    @Test
    fun badAmountsShowTheMessageAndOpenNothing() {
        openTopUp()
        // Zero, an exponent form and an empty field are each rejected with the same message, and
        // no sheet opens.
        listOf("0", "1e3", "").forEach {
            pay(it)
            waitFor("Введите сумму от 1 до 100 000 ₽, не более двух знаков после запятой")
            app.onAllNodesWithText("Оплата картой", substring = true).assertCountEquals(0)
            tap("Повторить")
            gone("Введите сумму")
            waitFor("Оплатить")
        }
    }

    @Test
    fun recoveryOpensItsPageInASheetThatCloses() {
        start()
        waitFor("Войти")
        tap("Забыли пароль?")
        waitFor("Восстановление доступа")
        // The recovery page loads the cabinet's login page in the same kind of sheet but without a
        // "Готово" button, and it closes only through "Закрыть".
        assertEquals("https://lk.isp.example/astruslogin.jsp", loaded())
        app.onAllNodesWithText("Готово").assertCountEquals(0)
        app.onNodeWithContentDescription("Закрыть").performClick()
        gone("Восстановление доступа")
    }
}
