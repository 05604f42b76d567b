/*
 * Checks login outcomes: a right password opens the shell with its four tabs, while empty, wrong
 * and unreachable logins each end in their own dialog. The restart test expects only a remembered
 * login to survive a restart.
 */
package ru.norlatra.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun rightPasswordOpensTheShell() {
        logIn()
        waitFor("Иванов Иван Иванович")
        listOf("Главная", "Оплата", "Сервисы", "Поддержка").forEach { app.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun refusedLoginsEndInTheirOwnDialogs() {
        logIn(password = "")
        waitFor("Введите логин и пароль")
        tap("Повторить")
        app.onNodeWithText("Пароль").assertIsDisplayed()
        logIn(password = "wrong")
        waitFor("Неверный логин или пароль")
        tap("Повторить")
        // With the server down, the next login fails at the request itself, so the generic
        // request-failed text shows instead of the wrong-password one.
        server.shutdown()
        logIn()
        waitFor("Не удалось выполнить запрос. Попробуйте ещё раз.")
    }

    @Test
    fun rememberedLoginRestoresTheAccount() {
        logIn(remember = false)
        waitFor("Иванов Иван Иванович")
        // After a login with remember = false, a restart must return to the sign-in screen.
        start()
        waitFor("Войти")
        logIn()
        waitFor("Иванов Иван Иванович")
        start()
        waitFor("Иванов Иван Иванович")
    }
}
