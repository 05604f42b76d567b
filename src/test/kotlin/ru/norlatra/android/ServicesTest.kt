/*
 * Provides shared helpers that drive the service pages through the Compose test rule, plus
 * ServicesTest, which walks the services list, its search filter and the pages it leads to. open
 * logs in and then taps a path of texts. type and search replace a field's whole text, and entry
 * scrolls the lazy list before tapping. shows and hides check substrings, while started, opened
 * and shared pop the next started intent and check its action. Because each started call consumes
 * one intent, a test reads exactly one intent per expected launch.
 */
package ru.norlatra.android

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service pages as a user meets them; the base of ServicesTest, ShopTest and RequestsTest. */
abstract class ServicePagesTest : AppTest() {
    /** Logs in as ivanov, then taps the given texts in turn. */
    fun open(vararg path: String) {
        // Every path starts from a fresh login and the home greeting, so tests that use open never
        // share a screen state.
        logIn()
        waitFor("Здравствуйте")
        path.forEach { tap(it) }
    }

    fun type(label: String, text: String) {
        // The field is found by its visible label. Replacement overwrites earlier text, so typing
        // into the same field again replaces it rather than appending.
        app.onNodeWithText(label).performTextReplacement(text)
    }

    fun search(text: String) {
        // onNode requires a single match, so this only works on pages with exactly one editable
        // field.
        app.onNode(hasSetTextAction()).performTextReplacement(text)
    }

    /** Taps an entry of the services list, scrolling the lazy list to it. */
    fun entry(title: String) {
        // A lazy list composes only visible items, so the target is scrolled into the tree before
        // it can be tapped.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        tap(title)
    }

    fun back() {
        app.onNodeWithContentDescription("Назад").performClick()
    }

    /**
     * The first match is enough because a text may appear in several nodes, and substring matching
     * lets part of a longer line count.
     */
    fun shows(vararg texts: String) = texts.forEach { app.onAllNodesWithText(it, substring = true).onFirst().assertExists() }

    /**
     * This passes only when no node contains the text, even as a substring.
     */
    fun hides(vararg texts: String) = texts.forEach { app.onNodeWithText(it, substring = true).assertDoesNotExist() }

    fun button(text: String) = app.onNodeWithText(text)

    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** The address of the VIEW intent the app started. */
    fun opened(): String? = started()!!.run { assertEquals(Intent.ACTION_VIEW, action); dataString }

    /** Subject and text handed to the share chooser. */
    fun shared(): Pair<String?, String?> = started()!!.run {
        // The chooser wraps the real send intent in EXTRA_INTENT, so the subject and text are read
        // from that inner intent after checking both actions.
        assertEquals(Intent.ACTION_CHOOSER, action)
        getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }.run { assertEquals(Intent.ACTION_SEND, action); getStringExtra(Intent.EXTRA_SUBJECT) to getStringExtra(Intent.EXTRA_TEXT) }
}

class ServicesTest : ServicePagesTest() {
    @Test
    fun servicesSearchAndEachEntrysRoute() {
        open("Сервисы")
        search("тв")
        shows("Телевидение")
        hides("Мой тариф")
        // A query with no match shows the empty-state text, and an empty query brings the full
        // list back.
        search("zzz")
        shows("Ничего не найдено")
        search("")
        // Each pair is a list title and a text that appears only on its destination page. back()
        // returns to the list before the next entry is scrolled to.
        listOf(
            "Мой тариф" to "Посмотреть тарифы", "Умный домофон" to "Подключить домофон", "Телевидение" to "Подключить 24ТВ",
            "Мобильная связь" to "Узнать условия подключения", "Тарифы" to "Выбрать тариф на сайте",
            "Статические IP-адреса" to "Количество адресов", "Добровольная блокировка" to "Дата начала",
            "Статистика" to "Банковская карта", "Приведи друга" to "Пригласить друга", "Переезд" to "Новый адрес",
            "WestlinkShop" to "Для вашего дома",
        ).forEach { (title, page) ->
            entry(title)
            shows(page)
            back()
        }
    }

    @Test
    fun servicesFilterMatchesTitleOrDetailIgnoringCase() {
        open("Сервисы")
        // The upper-case query must still match. "Переезд" has no "адрес" in its title, so it can
        // match only through its detail text.
        search("АДРЕС")
        shows("Статические IP-адреса", "Переезд")
        hides("Мой тариф", "Телевидение", "Ничего не найдено")
        search("")
        shows("Мой тариф", "Телевидение")
    }

    @Test
    fun tariffPageAndItsLinks() {
        open("Домашний 300")
        shows("300 Мбит/с", "Статический IP", "150 ₽")
        listOf("Домашний интернет" to "Начать проверку", "Телевидение" to "Подключить 24ТВ", "Добровольная блокировка" to "Дата начала")
            .forEach { (row, page) -> tap(row); shows(page); back() }
        tap("Посмотреть тарифы")
        tap("Выбрать тариф на сайте")
        assertEquals("https://westlink.example", opened())
        tap("Помощь с выбором")
        shows("Частые вопросы")
    }

    @Test
    fun tvPackagesChannelsAndConnecting() {
        open("Сервисы", "Телевидение")
        shows("Базовый", "199 ₽ / месяц", "Кино", "399 ₽ / месяц")
        // There is one "УЗНАТЬ БОЛЬШЕ" per package, reached by index 0 and 1. Each is scrolled to
        // first, since the second may be off-screen.
        repeat(2) {
            app.onAllNodesWithText("УЗНАТЬ БОЛЬШЕ")[it].performScrollTo().performClick()
            shows("Первый канал")
            back()
        }
        // A blank phone keeps the connect button disabled.
        type("Телефон", " ")
        button("Подключить 24ТВ").assertIsNotEnabled()
        type("Телефон", "+7 900 111-22-33")
        tap("Подключить 24ТВ")
        shows("Для регистрации будет использован номер +7 900 111-22-33.")
        tap("Подключить")
        // The expected login is the phone's digits only: "+7 900 111-22-33" gives "79001112233",
        // which is how the cabinet derives the TV login from logname.
        waitFor("Аккаунт 24ТВ создан. Логин: 79001112233")
        tap("ОК")
        waitFor("Открыть 24ТВ")
        tap("Открыть 24ТВ")
        assertEquals("https://24h.tv", opened())
    }

    @Test
    fun channelsSearchByName() {
        open("Сервисы", "Телевидение", "Телеканалы")
        shows("Первый канал")
        search("россия")
        shows("Россия 1", "Россия К")
        hides("Первый канал", "НТВ")
    }

    @Test
    fun mobileAndIntercomLeadToSupport() {
        open("Сервисы", "Мобильная связь", "Узнать условия подключения")
        shows("Частые вопросы")
        // The support page is left with the system back, and the page's own back icon is used for
        // the service page.
        pressBack()
        back()
        tap("Умный домофон")
        listOf("Открывайте дверь", "Принимайте видеозвонки", "Подключить домофон").forEach {
            tap(it)
            shows("Частые вопросы")
            pressBack()
        }
    }

    @Test
    fun speedtestMeasuresAgainstTheServer() {
        open("Speedtest", "Начать проверку")
        waitFor("Готово")
        // A finished run replaces the "—" placeholders and hides GO, and the start button is
        // enabled again.
        hides("— мс", "— Мбит/с", "GO")
        button("Начать проверку").assertIsEnabled()
    }
}
