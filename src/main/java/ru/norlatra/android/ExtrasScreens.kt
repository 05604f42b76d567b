/*
 * Compose screens for help, an equipment shop with its cart, and a connection speed check. The
 * shop and cart screens both read the catalogue through products(), which parses a bundled JSON
 * asset. Both also read and write the same caller-owned map from product id to quantity, so a
 * change made in one screen is what the other sees. The support and cart screens hand their
 * finished text to shareRequest rather than sending it themselves. The speed screen runs
 * measureSpeed in a coroutine and steps its labels through fixed stages, while a busy flag blocks
 * a second run.
 */
package ru.norlatra.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONArray
import kotlinx.coroutines.launch

@Composable
fun SupportScreen() {
    // The context is captured during composition so the click handlers below, which run outside
    // composition, can still pass it to openLink and shareRequest.
    val context = LocalContext.current
    // Saveable state keeps the draft message across configuration changes such as rotation.
    var text by rememberSaveable { mutableStateOf("") }
    // Holds the question whose answer is open, with an empty string meaning none; a single string
    // allows at most one open answer at a time.
    var expanded by rememberSaveable { mutableStateOf("") }
    // mapOf keeps insertion order, so the questions appear in the order written here; each
    // question text also serves as its key in the expanded state.
    val faq = mapOf(
        "Не работает интернет" to "Проверьте баланс и питание роутера. Перезапустите роутер, подождите две минуты. Если соединение не восстановилось, свяжитесь с поддержкой.",
        "Платёж не поступил" to "Обновите баланс и проверьте историю платежей. Если платёж не появился, сохраните чек и передайте его поддержке.",
        "Как сменить тариф?" to "Откройте раздел «Мой тариф». Условия подключения зависят от вашего адреса. Специалист поможет выбрать подходящий вариант.",
        "Как подключить 24ТВ?" to "Откройте «Сервисы → Телевидение». Зарегистрируйте аккаунт на свой мобильный номер и выберите пакет."
    )
    PageColumn {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Image(
                painterResource(R.drawable.support_maria),
                null,
                Modifier.size(68.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Column {
                Text("Поддержка Norlatra", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text("Поможем разобраться", color = muted, fontSize = 14.sp)
            }
        }
        Panel {
            Text(
                "С 08:00 до 22:00 по Москве поможет Анна из той же поддержки. Через приложение она видит те же обращения, что и в чат Norlatra.",
                color = muted
            )
        }
        Section("Частые вопросы")
        faq.forEach { (question, answer) ->
            Panel {
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Tapping the open question closes it, and tapping any other opens that
                        // one and closes the previous; for example, with "Платёж не поступил"
                        // open, tapping it sets the state back to empty.
                        expanded = if (expanded == question) "" else question
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(question, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Icon(Icons.Default.ChevronRight, null)
                }
                // Visibility is recomputed from the shared state, so opening one question animates
                // the previously open answer closed.
                AnimatedVisibility(expanded == question) {
                    Text(answer, color = muted, modifier = Modifier.padding(top = 10.dp))
                }
            }
        }
        // The trailing lambda runs on tap and passes a tel: URI for the displayed number to
        // openLink.
        MenuRow(
            "Позвонить в поддержку",
            "+7 (000) 123-45-67",
            Icons.Default.Call,
            green
        ) { openLink(context, "tel:+70001234567") }
        OutlinedTextField(
            text,
            { text = it },
            Modifier.fillMaxWidth(),
            label = { Text("Сообщение") },
            minLines = 3,
            shape = RoundedCornerShape(18.dp)
        )
        // The button is enabled only when the message has a non-space character, so a blank or
        // whitespace-only draft cannot be shared.
        PrimaryButton("Подготовить сообщение", text.isNotBlank()) {
            // Passes a fixed subject and the typed text to shareRequest; nothing here clears the
            // draft afterwards.
            shareRequest(context, "Обращение в Norlatra", text)
        }
        Text(
            "Сообщение отправляется через выбранное вами приложение. Автоматической отправки в чат нет.",
            color = muted,
            fontSize = 12.sp
        )
    }
}

/**
 * Returns the shop catalogue as Product objects built from the bundled products.json array, in
 * array order.
 */
@Composable
fun products(): List<Product> {
    val context = LocalContext.current
    // The catalogue is read once from the bundled asset and kept for the composition.
    return remember {
        // use closes the reader once the whole file has been read into a string; a missing asset
        // or malformed JSON throws here on first composition.
        val array = JSONArray(context.assets.open("products.json").bufferedReader().use { it.readText() })
        // Each element needs an integer id and an images array, since getInt and getJSONArray
        // throw when a key is missing; image URLs are copied by index into a list, and an empty
        // array gives an empty list.
        array.objects().map { item ->
            Product(
                item.getInt("id"),
                item.text("name"),
                item.text("description"),
                item.text("price"),
                item.getJSONArray("images").let { list -> (0 until list.length()).map { list.getString(it) } }
            )
        }
    }
}

/**
 * Lists the catalogue and opens a dialog for the tapped product; go receives "cart" when the
 * header action is tapped.
 */
@Composable
fun ShopScreen(cart: MutableMap<Int, Int>, go: (String) -> Unit) {
    val products = products()
    // Plain remember, so an open dialog is not restored after a configuration change; null means
    // no dialog.
    var selected by remember { mutableStateOf<Product?>(null) }
    PageColumn {
        // The header counts units, not distinct products: a cart of {1 to 2, 3 to 1} reads
        // "Корзина (3)".
        Section("Для вашего дома", "Корзина (${cart.values.sum()})") { go("cart") }
        Text("Роутеры, ТВ-приставки и оборудование Norlatra", color = muted, fontSize = 14.sp)
        products.forEach { product ->
            Panel {
                Row(
                    Modifier.fillMaxWidth().clickable { selected = product },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(13.dp)
                ) {
                    // Only the first image URL is shown; a product with no images passes a null
                    // model.
                    AsyncImage(
                        model = product.images.firstOrNull(),
                        contentDescription = product.name,
                        modifier = Modifier
                            .size(82.dp)
                            .clip(RoundedCornerShape(17.dp))
                            .background(imageBackground),
                        contentScale = ContentScale.Fit
                    )
                    Column(Modifier.weight(1f)) {
                        Text(product.name, fontWeight = FontWeight.Bold, maxLines = 3)
                        Spacer(Modifier.height(7.dp))
                        Text(product.price, color = blue, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    }
                }
            }
        }
    }
    // The dialog exists only while a product is selected, and every exit (outside tap, Добавить,
    // Закрыть) clears the selection. Добавить adds one unit, starting from 0 for a product not yet
    // in the map, so three adds give 3.
    selected?.let { product ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton({ cart[product.id] = (cart[product.id] ?: 0) + 1; selected = null }) {
                    Text("Добавить")
                }
            },
            dismissButton = { TextButton({ selected = null }) { Text("Закрыть") } },
            title = { Text(product.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The dialog body scrolls so a long description stays reachable below the
                    // fixed-height image.
                    AsyncImage(
                        model = product.images.firstOrNull(),
                        contentDescription = product.name,
                        modifier = Modifier.fillMaxWidth().height(160.dp)
                    )
                    Text(product.description)
                    Text(
                        product.price,
                        modifier = Modifier.padding(top = 18.dp),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )
    }
}

/**
 * Shows each product with a positive count, with buttons that change that count by one, followed
 * by the total and an order button.
 */
@Composable
fun CartScreen(cart: MutableMap<Int, Int>) {
    val products = products()
    val context = LocalContext.current
    PageColumn {
        // The empty state checks the summed quantity, as the total below does.
        if (cart.values.sum() == 0) {
            EmptyState("Корзина пуста", "Добавьте оборудование из NorlatraShop", Icons.Default.ShoppingBag)
        }
        // Rows follow catalogue order, not the order items were added; cart ids that match no
        // catalogue product get no row, yet still count toward the sums that decide the empty
        // state.
        products.filter { (cart[it.id] ?: 0) > 0 }.forEach { product ->
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(product.name, fontWeight = FontWeight.Bold)
                        Text("${product.price} · ${cart[product.id]} шт.", color = muted)
                    }
                    Text("−", fontSize = 25.sp, modifier = Modifier.clickable {
                        // A missing entry is treated as 1, so the result is never below 0 from
                        // that start. An entry that reaches 0 stays in the map and hides the row.
                        cart[product.id] = (cart[product.id] ?: 1) - 1
                    })
                    // The middle figure repeats the count read from the map at composition time.
                    Text(" ${cart[product.id]} ", fontWeight = FontWeight.Bold)
                    Text("+", fontSize = 25.sp, modifier = Modifier.clickable {
                        // Increments from 0 when the entry is absent; there is no upper limit.
                        cart[product.id] = (cart[product.id] ?: 0) + 1
                    })
                }
            }
        }
        // The total and order button depend on the summed quantity, so a cart whose items were
        // all reduced to 0 shows only the empty state.
        if (cart.values.sum() > 0) {
            // Prices are text, so only their digits are kept: "1 990 ₽" becomes 1990, and two
            // units add 3980. A price with no digits, or with digits beyond Int range, counts as
            // 0, and products not in the cart contribute 0.
            val total = products.sumOf { product ->
                (product.price.filter(Char::isDigit).toIntOrNull() ?: 0) * (cart[product.id] ?: 0)
            }
            // money receives the total as a string; the shared message below formats the same
            // number itself with a ₽ suffix.
            ValueRow("Итого", money(total.toString()))
            Text(
                "Наличие и итоговые условия заказа подтвердит оператор.",
                color = muted,
                fontSize = 13.sp
            )
            PrimaryButton("Подготовить заказ") {
                // The order text has one line per product with a positive count, in catalogue
                // order, followed by the total, e.g. "Роутер: 2 шт. · 1 990 ₽" then "Итого: 3980
                // ₽".
                shareRequest(
                    context,
                    "Заказ NorlatraShop",
                    products.filter { (cart[it.id] ?: 0) > 0 }.joinToString("\n") {
                        "${it.name}: ${cart[it.id]} шт. · ${it.price}"
                    } + "\nИтого: $total ₽"
                )
            }
        }
    }
}

/**
 * Runs a speed test on demand and shows ping, download and upload as text.
 */
@Composable
fun SpeedScreen() {
    // All state uses plain remember, so results and the busy flag are lost when the screen leaves
    // composition or the configuration changes.
    var busy by remember { mutableStateOf(false) }
    var stage by remember { mutableStateOf("Проверьте скорость соединения") }
    // "—" marks a value not measured yet; the dial below tests download against it to choose
    // between the prompt and a number.
    var ping by remember { mutableStateOf("—") }
    var download by remember { mutableStateOf("—") }
    var upload by remember { mutableStateOf("—") }
    // The scope is tied to this composition, so leaving the screen cancels a running test.
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .background(ink)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Text(
            "SPEEDTEST",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 28.dp)
        )
        Box(
            Modifier.size(225.dp).clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color(0xFF185577), ink)))
                .border(3.dp, Color.Cyan.copy(.6f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Until download is set, the dial shows GO with the start prompt; afterwards it
                // shows the download figure with its unit.
                Text(
                    if (download == "—") "GO" else download,
                    color = Color.White,
                    fontSize = 55.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    if (download == "—") "Нажмите «Начать»" else "Мбит/с",
                    color = Color.White.copy(alpha = 0.6f)
                )
            }
        }
        Text(stage, color = Color.White, textAlign = TextAlign.Center)
        Panel {
            ValueRow("Ping", "$ping мс")
            ValueRow("Загрузка", "$download Мбит/с")
            ValueRow("Отдача", "$upload Мбит/с")
        }
        // The button is disabled while busy, so a second coroutine cannot start and overwrite
        // values mid-run.
        PrimaryButton(if (busy) "Измеряем…" else "Начать проверку", !busy) {
            scope.launch {
                busy = true
                // Clearing the three values first returns the dial to its prompt and the rows to
                // dashes for the new run.
                ping = "—"
                download = "—"
                upload = "—"
                stage = "Проверяем доступность сервера"
                // measureSpeed suspends, and one call yields both values: its first component
                // fills ping and its second fills download.
                val pingAndDownload = measureSpeed()
                ping = pingAndDownload.first
                stage = "Измеряем входящую скорость"
                download = pingAndDownload.second
                stage = "Измеряем исходящую скорость"
                // A second call with uploadTest = true supplies upload from its second component;
                // its first component is not used.
                upload = measureSpeed(uploadTest = true).second
                stage = "Готово"
                // busy is cleared only after all three values and the final stage are set, which
                // re-enables the button.
                busy = false
            }
        }
        Text(
            "Тест использует около 7 МБ трафика. Результат зависит от Wi-Fi, устройства и текущей нагрузки сети.",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
