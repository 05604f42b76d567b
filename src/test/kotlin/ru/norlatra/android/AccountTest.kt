/*
 * Drives the logged-in app through AppTest's helpers against the cabinet that StandIns serves. The
 * tests check what home, payment, history and profile show, and whether a stored login survives or
 * is wiped.
 */
package ru.norlatra.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class AccountTest : AppTest() {
    /**
     * Each text is awaited first and then asserted as a substring, so 350.00 ₽ also matches inside
     * a longer line.
     */
    private fun shown(vararg texts: String) = texts.forEach { waitFor(it); app.onNodeWithText(it, substring = true).assertExists() }

    @Test
    fun homeAndPaymentTabsShowTheAccount() {
        logIn()
        shown("Иванов Иван Иванович", "100234", "350.00 ₽", "Домашний 300", "400.00 ₽")
        tap("Оплата")
        shown("Автоплатёж", "Заявления", "Рекомендуемый платёж: 400.00 ₽")
    }

    @Test
    fun trustPaymentAnswerShowsAndOkReloads() {
        logIn()
        shown("14")
        tap("Доверительный платёж")
        tap("Подключить")
        // The answer grants three days, which is why block days read 14 before and 17 after ОК
        // reloads the account.
        waitFor("Доверительный платёж подключён на 3 дня")
        tap("ОК")
        app.onNodeWithContentDescription("Назад").performClick()
        shown("17")
    }

    @Test
    fun historyListsThePayments() {
        logIn()
        tap("История операций")
        shown("01.11.2026", "750.00 ₽", "СБП")
    }

    @Test
    fun historyWithoutPaymentsShowsTheEmptyState() {
        // This subscriber has no payments, which exercises the empty state.
        logIn("petrova", "tv-fan")
        tap("История операций")
        shown("Платежей пока нет")
    }

    @Test
    fun profileShowsTheDataAndLogoutWipesTheLogin() {
        logIn()
        waitFor("Иванов Иван Иванович")
        app.onNodeWithContentDescription("Мой профиль").performClick()
        shown("г. Северск, ул. Ленина, д. 5, кв. 12", "ivanov@mail.example", "+7 900 123-45-67")
        tap("Настройки")
        tap("Выйти из аккаунта")
        waitFor("Войти")
        // A fresh launch after logout must land on the login form with no name shown, which proves
        // the stored login was cleared.
        start()
        waitFor("Войти")
        app.onNodeWithText("Иванов Иван Иванович").assertDoesNotExist()
    }

    @Test
    fun refusedStoredLoginIsWipedAndNetworkFailureKeepsIt() {
        logIn()
        waitFor("Иванов Иван Иванович")
        // With the server down, the failure is a network one, so the stored login must stay;
        // Повторить then succeeds once a new server over the same cabinet is running.
        server.shutdown()
        start()
        waitFor("Не удалось выполнить запрос")
        server = ru.norlatra.stubs.StandIns.start(cabinet)
        tap("Повторить")
        waitFor("Иванов Иван Иванович")
        // Changing the password on the shared cabinet turns the next refresh into a refusal, and
        // the relaunch then shows a plain login form without the error.
        cabinet.subscriber("ivanov").password = "changed"
        app.onNodeWithContentDescription("Обновить").performClick()
        waitFor("Неверный логин или пароль")
        app.onNodeWithText("Войти").assertIsDisplayed()
        start()
        waitFor("Войти")
        app.onNodeWithText("Неверный логин или пароль").assertDoesNotExist()
    }
}
