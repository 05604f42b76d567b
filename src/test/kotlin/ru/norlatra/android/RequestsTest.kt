/*
 * Covers the pages that turn user input into outgoing intents: support calls and messages, and
 * request forms for services, statements, moving, accounts and promo codes, along with links to
 * the web cabinet and site. The request helper fills every named field with "1", prepares,
 * confirms with "Передать", and then expects a share chooser. Its subject must be the page title,
 * and its text must be the title followed by one "field: 1" line per field.
 */
package ru.norlatra.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestsTest : ServicePagesTest() {
    /** Fills every field with "1", confirms, and checks what reaches the chooser. */
    private fun request(title: String, vararg fields: String) {
        fields.forEach { type(it, "1") }
        tap("Подготовить обращение")
        tap("Передать")
        // For example, request("Промокоды", "Промокод") expects the subject "Промокоды" and the
        // text "Промокоды\nПромокод: 1", with the fields in the order given.
        assertEquals(title to (listOf(title) + fields.map { "$it: 1" }).joinToString("\n"), shared())
    }

    @Test
    fun supportFaqCallAndMessage() {
        open("Поддержка")
        tap("Не работает интернет")
        shows("Перезапустите роутер")
        // Opening a second FAQ answer closes the first, and tapping an open question again closes
        // it.
        tap("Платёж не поступил")
        shows("сохраните чек")
        hides("Перезапустите роутер")
        tap("Платёж не поступил")
        hides("сохраните чек")
        tap("Позвонить в поддержку")
        assertEquals("tel:+70001234567", opened())
        // A message of spaces only counts as empty and keeps the prepare button disabled.
        type("Сообщение", "  ")
        button("Подготовить сообщение").assertIsNotEnabled()
        type("Сообщение", "Нет интернета")
        tap("Подготовить сообщение")
        // The support message is shared under a fixed subject with the typed text as is, without
        // the title-and-fields layout.
        assertEquals("Обращение в Norlatra" to "Нет интернета", shared())
    }

    @Test
    fun staticIpBlockAndStatementsRequests() {
        open("Сервисы", "Статические IP-адреса")
        request("Статический IP", "Количество адресов", "Контактный телефон", "Комментарий")
        // back() returns to the services list, and entry() scrolls it to the next title before
        // tapping.
        back()
        entry("Добровольная блокировка")
        request("Добровольная блокировка", "Дата начала", "Дата окончания", "Контактный телефон")
        back()
        tap("Оплата")
        tap("Заявления")
        shows("Перенос ошибочного платежа", "Сообщить о платеже")
        tap("Перерасчёт")
        request("Перерасчёт", "Дата платежа", "Сумма", "Описание ситуации")
    }

    @Test
    fun requestButtonWaitsForEveryField() {
        open("Сервисы", "Статические IP-адреса")
        val prepare = button("Подготовить обращение")
        prepare.assertIsNotEnabled()
        type("Количество адресов", "2")
        type("Контактный телефон", "+7 900 000-00-00")
        prepare.assertIsNotEnabled()
        // A whitespace-only field still counts as unfilled, so the button waits until every field
        // has real text.
        type("Комментарий", " ")
        prepare.assertIsNotEnabled()
        type("Комментарий", "офис")
        prepare.assertIsEnabled()
        tap("Подготовить обращение")
        // The confirmation lists the entered fields one per line as "label: value", in form order.
        shows("Количество адресов: 2\nКонтактный телефон: +7 900 000-00-00\nКомментарий: офис")
        tap("Отмена")
        hides("Количество адресов: 2")
        // Cancel closes the confirmation without starting any intent.
        assertNull(started())
    }

    @Test
    fun autopayOpensTheWebCabinet() {
        open("Оплата", "Автоплатёж", "Открыть личный кабинет")
        // Only the path is fixed: the cabinet link may have any host but must be https and end in
        // /astruslogin.jsp.
        assertTrue(opened()!!.matches(Regex("https://.*/astruslogin.jsp")))
    }

    @Test
    fun otherPagesFromHomePaymentProfileAndSettings() {
        open()
        // The notifications and profile icons have no text, so they are found by content
        // description.
        app.onNodeWithContentDescription("Уведомления").performClick()
        shows("Уведомлений нет")
        back()
        tap("Приведи друга")
        tap("Пригласить друга")
        assertEquals("Приведи друга" to "Подключайте интернет Norlatra: https://westlink.example", shared())
        back()
        app.onNodeWithContentDescription("Мой профиль").performClick()
        tap("Переезд")
        request("Переезд", "Новый адрес", "Дата переезда", "Контактный телефон")
        back()
        tap("Добавить лицевой счёт")
        request("Добавить лицевой счёт", "Номер лицевого счёта", "Адрес подключения", "Контактный телефон")
        back()
        tap("Настройки")
        tap("Уведомления")
        shows("Уведомлений нет")
        back()
        tap("О приложении")
        tap("Сайт провайдера")
        assertEquals("https://westlink.example", opened())
        back()
        back()
        back()
        tap("Оплата")
        tap("Промокоды")
        request("Промокоды", "Промокод")
    }
}
