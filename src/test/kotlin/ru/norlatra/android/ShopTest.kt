/*
 * Walks the shop from the catalog to a product page, the cart and a shared order. add taps a
 * product and then "Добавить". cartButton taps the n-th "+" or "−" in the cart, counting rows from
 * the top.
 */
package ru.norlatra.android

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Test

class ShopTest : ServicePagesTest() {
    private fun add(product: String) {
        tap(product)
        tap("Добавить")
    }

    private fun cartButton(sign: String, row: Int) = app.onAllNodesWithText(sign)[row].performScrollTo().performClick()

    @Test
    fun productToCartAndOrder() {
        open("Магазин")
        shows("Роутер Wi-Fi 5 AC1200", "4 990 ₽", "Mesh-роутер Wi-Fi 6 AX3000", "8 490 ₽", "ТВ-приставка Norlatra TV", "Усилитель Wi-Fi сигнала")
        tap("Роутер Wi-Fi 5 AC1200")
        shows("Двухдиапазонный роутер Wi-Fi 5 для квартиры")
        tap("Добавить")
        add("Роутер Wi-Fi 5 AC1200")
        tap("Корзина (2)")
        // Two routers at 4 990 give a line of "· 2 шт." and a total of 9980, which is written
        // without a thousands space.
        shows("4 990 ₽ · 2 шт.", "9980 ₽")
        tap("−")
        shows("4 990 ₽ · 1 шт.", "4990 ₽")
        tap("Подготовить заказ")
        assertEquals("Заказ NorlatraShop" to "Роутер Wi-Fi 5 AC1200: 1 шт. · 4 990 ₽\nИтого: 4990 ₽", shared())
    }

    @Test
    fun cartTotalAndEmptyState() {
        open("Магазин", "Корзина (0)")
        shows("Корзина пуста")
        hides("Итого", "Подготовить заказ")
        pressBack()
        add("Роутер Wi-Fi 5 AC1200")
        add("Усилитель Wi-Fi сигнала")
        tap("Корзина (2)")
        hides("Корзина пуста")
        cartButton("+", 1)
        // Row 1 is the amplifier at 1 990. Two of them plus one router give 2 × 1990 + 4990 =
        // 8970.
        shows("1 990 ₽ · 2 шт.", "8970 ₽")
        // The router's quantity drops from 1 to 0, which removes its row and leaves 3980. The
        // amplifier becomes row 0.
        cartButton("−", 0)
        hides("Роутер Wi-Fi 5 AC1200")
        shows("3980 ₽")
        // Two more taps take the amplifier from 2 to 0, which empties the cart and hides the total
        // and order button.
        repeat(2) { cartButton("−", 0) }
        shows("Корзина пуста")
        hides("Усилитель Wi-Fi сигнала", "Итого", "Подготовить заказ")
    }
}
