/*
 * Defines the app's service-catalogue screens as Compose functions: a searchable list of service
 * entries, pages for the tariff, TV, channel list, mobile, intercom and autopay, and a generic
 * request form. In-app navigation happens only by passing route strings to a `go` callback from
 * the caller. Outside actions go through `openLink`, which views a URI and shows a toast if that
 * fails, or through `shareRequest`, which sends plain text through a chooser. `RequestScreen`
 * collects field values in a state map, and `StaticIpScreen`, `BlockScreen` and `StatementsScreen`
 * reuse it with their own field lists.
 */
package ru.norlatra.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DoorFront
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

/**
 * Catalogue shown by `ServicesScreen` in this order. The third argument of each entry is the route
 * passed to `go` when its row is tapped, and the search matches against the first two strings
 * only.
 */
val services = listOf(
    ServiceEntry("Мой тариф", "Интернет, телевидение и услуги", "tariff", Icons.Default.Wifi),
    ServiceEntry("Умный домофон", "Доступ и видеозвонки со смартфона", "intercom", Icons.Default.DoorFront),
    ServiceEntry("Телевидение", "Пакеты 24ТВ и онлайн-кинотеатры", "tv", Icons.Default.Tv),
    ServiceEntry("Мобильная связь", "Гигабайты, минуты и перенос номера", "mobile", Icons.Default.SimCard),
    ServiceEntry("Тарифы", "Скорость и дополнительные пакеты", "tariffs", Icons.Default.Speed),
    ServiceEntry("Статические IP-адреса", "Постоянный адрес в интернете", "staticip", Icons.Default.Lan),
    ServiceEntry("Добровольная блокировка", "Приостановить услуги на время", "block", Icons.Default.PauseCircle),
    ServiceEntry("Статистика", "История платежей и баланс", "history", Icons.Default.BarChart),
    ServiceEntry("Приведи друга", "Выгоднее вместе с друзьями", "referral", Icons.Default.CardGiftcard),
    ServiceEntry("Переезд", "Интернет по новому адресу", "relocation", Icons.Default.LocalShipping),
    ServiceEntry("WestlinkShop", "Роутеры и оборудование для дома", "shop", Icons.Default.ShoppingBag))
/**
 * Opens any URI with `ACTION_VIEW` in whatever app claims it. `Uri.parse` does not validate the
 * string, so a bad or unhandled URL only surfaces as a failure of `startActivity`.
 */
fun openLink(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
        )
    } catch (_: Exception) {
        // Any exception from `startActivity`, such as no installed app handling the URI, ends
        // here. The user gets a long toast and nothing else happens, so callers never see the
        // failure.
        Toast.makeText(
            context,
            "Не найдено приложение для открытия ссылки",
            Toast.LENGTH_LONG
        ).show()
    }
}
/**
 * Hands a prepared text to another app. Nothing is sent by this code itself, and the user picks
 * the target in the system chooser.
 */
fun shareRequest(
    context: Context,
    title: String,
    text: String
) {
    // The `text/plain` type limits the chooser to apps that accept plain text. The title becomes
    // the subject line and the body becomes the main text.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapping in `createChooser` makes the picker appear even if the user set a default app for
    // sending text. Unlike `openLink`, this call is not wrapped in `try`.
    context.startActivity(
        Intent.createChooser(
            intent,
            "Передать обращение"
        )
    )
}
/**
 * Searchable list of the `services` catalogue. Tapping a row forwards that entry's route to `go`,
 * and the `account` parameter is not read in this function.
 */
@Composable
fun ServicesScreen(
    account: Account,
    go: (String) -> Unit
) {
    // `rememberSaveable` keeps the typed search across configuration changes such as rotation, so
    // the filtered list is rebuilt from the same text.
    var query by rememberSaveable {
        mutableStateOf("")
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
    ) {

        OutlinedTextField(
            query,
            { query = it },
            Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            placeholder = { Text("Поиск услуги") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            shape = RoundedCornerShape(18.dp)
        )

        // Recomputed on every recomposition from the current query, matching title or detail
        // case-insensitively. An empty query matches every entry, because any string contains "".
        // For example, "тв" keeps the TV entry because its detail contains "24ТВ".
        val filtered = services.filter {

            it.title.contains(
                query,
                true
            ) ||

                    it.detail.contains(
                        query,
                        true
                    )
        }

        LazyColumn(

            verticalArrangement = Arrangement.spacedBy(10.dp),

            contentPadding = PaddingValues(bottom = 20.dp)

        ) {

            // Shows a single message row instead of an empty list when no entry matches. The
            // `items` call below then adds zero rows.
            if (filtered.isEmpty()) {

                item {

                    Text("Ничего не найдено", color = muted)
                }
            }

            items(
                filtered
            ) { entry ->

                MenuRow(

                    entry.title,

                    entry.detail,

                    entry.icon

                ) {

                    // Navigation uses each entry's route, so a route string such as
                    // "tariff" or "shop" must be handled by go.
                    go(
                        entry.route
                    )
                }
            }
        }
    }
}
/**
 * Summary of the account's tariff. Each row or button only calls `go` with a fixed route: "speed",
 * "tv", "tariffs" or "block".
 */
@Composable
fun TariffScreen(
    account: Account,
    go: (String) -> Unit
) {

    PageColumn {

        // Header panel on the `ink` background, with white text. The speed is read directly from
        // `account.speed` and shown with a fixed "Мбит/с" unit.
        Panel(
            Modifier,
            ink
        ) {

            Text("Мой тариф", color = Color.White)

            Text(
                "${account.speed} Мбит/с",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Section(
            "В тарифе"
        )

        MenuRow(

            "Домашний интернет",

            "${account.speed} Мбит/с",

            Icons.Default.Wifi

        ) {

            go("speed")
        }

        // The subtitle depends on `account.tvConnected`, the same flag that `TelevisionScreen`
        // uses to choose between connecting and opening 24ТВ.
        MenuRow(

            "Телевидение",

            if (account.tvConnected)
                "24ТВ подключено"
            else
                "Пакеты 24ТВ",

            Icons.Default.Tv

        ) {

            go("tv")
        }

        // The services panel appears only when the account has at least one service. Each one is
        // a row of its name and price.
        if (
            account.services.isNotEmpty()
        ) {

            Panel {

                TariffServices(account)
            }
        }

        PrimaryButton(
            "Посмотреть тарифы"
        ) {

            go("tariffs")
        }

        MenuRow(

            "Добровольная блокировка",

            "Если уезжаете надолго",

            Icons.Default.PauseCircle

        ) {

            go("block")
        }
    }
}
/**
 * Static page about tariff options. Choosing a tariff leaves the app through `openLink`, while
 * asking for help stays in the app through the "support" route.
 */
@Composable
fun TariffOptionsScreen(
    go: (String) -> Unit
) {

    val context =
        LocalContext.current

    PageColumn {

        HeroImage(
            R.drawable.story_speed
        )

        Text(

            "Интернет под ваш ритм",

            fontSize = 26.sp,

            fontWeight = FontWeight.Bold
        )

        Text(

            "Доступные тарифы зависят от адреса подключения. Актуальные предложения — на сайте Westlink.",

            color = muted
        )

        PrimaryButton(
            "Выбрать тариф на сайте"
        ) {

            // If no browser is available, `openLink` shows its toast and the screen stays
            // unchanged.
            openLink(
                context,
                "https://westlink.example"
            )
        }

        MenuRow(

            "Помощь с выбором",

            null,

            Icons.AutoMirrored.Filled.Chat

        ) {

            go("support")
        }
    }
}
/**
 * TV page for the account. If TV is not connected, the user enters a phone number and confirms in
 * a dialog, and only then is `create` called with that number. If TV is connected, the page offers
 * to open 24ТВ externally. The channel list and each package row route through `go`.
 */
@Composable
fun TelevisionScreen(
    account: Account,
    busy: Boolean,
    create: (
        String
    ) -> Unit,
    go: (String) -> Unit
) {

    val context =
        LocalContext.current

    // Prefilled from the account phone unless it is the placeholder "—". For example, a phone of
    // "—" gives an empty field, and the connect button stays off until the user types a number.
    // The value survives configuration changes.
    val phone =
        rememberSaveable {

            mutableStateOf(

                // "—" stands for a missing phone number
                account.phone
                    .takeIf {

                        it != "—"
                    }
                    ?: ""
            )
        }

    // Controls whether the confirmation dialog is shown. It is held with plain `remember`, so an
    // open dialog is not restored after a configuration change, while the phone text is.
    val confirm =
        remember {

            mutableStateOf(false)
        }

    PageColumn {

        Panel(
            Modifier,
            ink
        ) {

            Text(
                "Телевидение",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                if (account.tvConnected)
                    "24ТВ подключено"
                else
                    "Пакеты 24ТВ",
                color = Color.White
            )
        }

        // Chooses between the two branches: the connect form when TV is missing, the open button
        // when it is present.
        if (
            !account.tvConnected
        ) {

            Panel {

                OutlinedTextField(
                    phone.value,
                    { phone.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Телефон") },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )

                // The Boolean argument is true only when no request is in progress and the phone
                // has a non-space character. For example, `busy = false` with "   " gives false,
                // and `busy = true` gives false whatever the phone is.
                PrimaryButton(
                    "Подключить 24ТВ",
                    !busy && phone.value.isNotBlank()
                ) {

                    // Tapping does not connect anything yet. It only raises the confirmation
                    // dialog below.
                    confirm.value = true
                }
            }

        } else {

            PrimaryButton(
                "Открыть 24ТВ"
            ) {

                openLink(
                    context,
                    "https://24h.tv"
                )
            }
        }

        MenuRow(

            "Телеканалы",

            "Все каналы и поиск по названию",

            Icons.Default.LiveTv

        ) {

            go("channels")
        }

        Section(
            "Пакеты телевидения"
        )

        // An empty package list gets an explanatory message. The `forEach` below then draws
        // nothing.
        if (
            account.tvPackages.isEmpty()
        ) {

            Text("Не удалось загрузить список пакетов. Обновите данные на главной.", color = muted)
        }

        account.tvPackages.forEach {

            Panel {
                // Each package gets its own panel, and the `go` callback is passed through so the
                // item can navigate itself.
                TelevisionPackageItem(it, go)
            }
        }
    }

    // The dialog is placed after `PageColumn`, outside it, so it shows over the page whenever
    // `confirm` is true. Confirming clears the flag first and then calls `create` with the current
    // phone text, so the dialog closes even if `create` starts long work. Cancelling or dismissing
    // only clears the flag.
    if (
        confirm.value
    ) {

        AlertDialog(

            onDismissRequest = {
                confirm.value = false
            },

            confirmButton = {

                TextButton(

                    onClick = {

                        confirm.value = false

                        create(
                            phone.value
                        )

                    }
                ) {

                    Text("Подключить")
                }
            },

            dismissButton = {

                TextButton(
                    onClick = {
                        confirm.value = false
                    }
                ) {

                    Text("Отмена")
                }
            },

            title = {

                Text("Подключение 24ТВ")
            },

            text = {

                Text(

                    "Для регистрации будет использован номер ${phone.value}."
                )
            }
        )
    }
}
/**
 * Searchable list of channel names loaded from the bundled `channels.json` asset. Each row shows
 * the app's own logo drawable next to the channel name.
 */
@Composable
fun ChannelsScreen() {

    val context =
        LocalContext.current

    // Channel list ships with the app; duplicates by name are dropped
    val channels =
        remember {

            // Because this sits inside a key-less `remember`, the asset is read and parsed once
            // when the screen enters composition, not on each recomposition or keystroke. The
            // reading happens on the thread doing the composition.
            context.assets
                .open(
                    "channels.json"
                )
                .bufferedReader()
                .use {

                    it.readText()
                }
                .let {

                    JSONArray(it)
                }
                .objects()
                .map {

                    // Each JSON object becomes a pair of its "name" and "logo" values, read
                    // through `text`. Only `first`, the name, is used for search and display.
                    it.text("name") to
                            it.text("logo")
                }
                .distinctBy {
                    // `distinctBy` keeps the first occurrence of each name in file order. For
                    // example, two entries both named "Первый" leave one row, using the first
                    // entry's logo value.
                    it.first
                }
        }

    var query by rememberSaveable {
        mutableStateOf("")
    }

    Column(

        Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp)

    ) {

        OutlinedTextField(

            query,

            { query = it },

            Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 12.dp
                ),

            placeholder = { Text("Поиск канала") },

            leadingIcon = { Icon(Icons.Default.Search, null) },

            singleLine = true,

            shape = RoundedCornerShape(18.dp)
        )

        LazyColumn(

            verticalArrangement =
                Arrangement.spacedBy(8.dp),

            contentPadding = PaddingValues(bottom = 20.dp)
        ) {

            // Filtered inside the list builder, so a new query rebuilds the rows from the cached
            // list. The match is case-insensitive, and an empty query shows every channel.
            val filtered = channels.filter {
                it.first.contains(
                    query,
                    true
                )
            }

            items(
                filtered
            ) { channel ->
                Panel {

                    Row(
                        verticalAlignment =
                            Alignment.CenterVertically
                    ) {

                            // The same drawable is used for every row, whatever the channel,
                            // cropped to a 42dp circle.
                            Image(

                                painterResource(
                                    R.drawable.logo
                                ),

                                "Логотип телевидения",

                                Modifier
                                    .size(42.dp)
                                    .clip(
                                        CircleShape
                                    )
                            )

                        Text(

                            channel.first,

                            modifier = Modifier.padding(start = 12.dp),

                            fontWeight =
                                FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
/**
 * Static mobile-service page whose only action goes to the "support" route.
 */
@Composable
fun MobileScreen(

    go: (String) -> Unit
) {

    PageColumn {

        Panel(
            Modifier,
            blue
        ) {

            Text(
                "Мобильная связь",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Panel {

            Text("Гигабайты, минуты и перенос номера")
        }

        PrimaryButton(

            "Узнать условия подключения"

        ) {

            go("support")
        }
    }
}
/**
 * Intercom information page. Both feature rows and the connect button lead to the same "support"
 * route.
 */
@Composable
fun IntercomScreen(
    go: (String) -> Unit
) {

    PageColumn {

        Panel(
            Modifier,
            ink
        ) {

            Text(
                "Умный домофон",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                "Доступ и видеозвонки со смартфона",
                color = Color.White
            )
        }

        MenuRow(

            "Открывайте дверь",

            "Ключ всегда под рукой",

            Icons.Default.Key

        ) {

            go("support")
        }

        MenuRow(

            "Принимайте видеозвонки",

            "Встречайте гостей откуда удобно",

            Icons.Default.VideoCall

        ) {

            go("support")
        }

        PrimaryButton(
            "Подключить домофон"
        ) {

            go("support")
        }
    }
}
/**
 * Generic form that turns the listed fields into a shareable text. Nothing is sent automatically:
 * once every field is filled, a dialog previews the values, and "Передать" hands the title plus a
 * "field: value" line for each field to `shareRequest`. The field labels also serve as map keys,
 * so two equal labels would share one value.
 */
@Composable
fun RequestScreen(

    title: String,

    subtitle: String,

    image: Int?,

    fields: List<String>
) {

    val context =
        LocalContext.current

    // Values keyed by field label. This is a snapshot state map, so each edit recomposes the
    // fields and the button state. It is held with `remember`, so the entries are lost on a
    // configuration change.
    val values =
        remember {

            mutableStateMapOf<
                    String,
                    String
                    >()
        }

    var prepared by remember {
        mutableStateOf(false)
    }

    PageColumn {

        // Callers such as `StatementsScreen` pass `null` to skip the header image.
        if (
            image != null
        ) {

            HeroImage(

                image
            )
        }

        Text(
            subtitle,
            fontWeight =
                FontWeight.Bold,
            fontSize = 25.sp
        )

        // One text field per label, in list order. A label without an entry yet reads as ""
        // through `orEmpty`.
        fields.forEach { field ->

            OutlinedTextField(
                values[field].orEmpty(),
                {
                    values[field] =
                        it
                },
                Modifier
                    .fillMaxWidth(),
                label = {

                    Text(
                        field
                    )
                },
                singleLine = true,
                shape =
                    RoundedCornerShape(
                        16.dp
                    )
            )
        }

        Text(

            "Подготовьте обращение и передайте его оператору. Оно не будет отправлено автоматически.",

            color = muted,

            fontSize = 13.sp
        )

        // The Boolean argument is true only when every field holds non-blank text. A single field
        // left as spaces keeps it false. With an empty `fields` list, `all` is true right away.
        PrimaryButton(

            "Подготовить обращение",

            fields.all {

                !values[it]
                    .isNullOrBlank()
            }

        ) {

            prepared =
                true
        }
    }

    // Preview and send step. The confirm button closes the dialog and then shares text built like
    // "Статический IP\nКоличество адресов: 2\n…". The previewed text shows the same lines without
    // the title line.
    if (
        prepared
    ) {

        AlertDialog(

            onDismissRequest = {
                prepared =
                    false
            },

            confirmButton = {

                TextButton(
                    onClick = {

                        prepared = false

                        shareRequest(

                            context,

                            title,

                            title +
                                    "\n" +
                                    fields.joinToString(
                                        "\n"
                                    ) {

                                        "$it: ${values[it]}"
                                    }
                        )
                    }
                ) {

                    Text("Передать")
                }
            },

            dismissButton = {

                TextButton(
                    onClick = {

                        prepared =
                            false
                    }
                ) {

                    Text("Отмена")
                }
            },

            title = {
                Text(
                    title
                )
            },

            text = {
                Text(

                    fields.joinToString(
                        "\n"
                    ) {

                        "$it: ${values[it]}"
                    }
                )
            }
        )
    }
}
/**
 * Static IP request built from `RequestScreen` with three fields. The title also becomes the
 * subject and first line of the shared text.
 */
@Composable
fun StaticIpScreen() {

    RequestScreen(

        "Статический IP",

        "Постоянный адрес для ваших задач",

        R.drawable.static_i_p_hero,

        listOf(

            "Количество адресов",

            "Контактный телефон",

            "Комментарий"
        )
    )
}
/**
 * Voluntary block request through `RequestScreen`. The dates are free text with no format check,
 * only the non-blank rule of the form.
 */
@Composable
fun BlockScreen() {

    RequestScreen(

        "Добровольная блокировка",

        "Приостановите услуги на время отъезда",

        R.drawable.voluntary_block_hero,

        listOf(

            "Дата начала",

            "Дата окончания",

            "Контактный телефон"
        )
    )
}
/**
 * Autopay information page. Management happens outside the app, opened through `openLink` in a
 * browser.
 */
@Composable
fun AutopayScreen() {

    val context =
        LocalContext.current

    PageColumn {

        HeroImage(
            R.drawable.autopay_background
        )

        Text(

            "Интернет всегда с вами",

            fontSize = 28.sp,

            fontWeight = FontWeight.Bold
        )

        Text(

            "Автоплатёж помогает пополнять баланс вовремя. Подключение и управление доступны в личном кабинете.",

            color = muted
        )

        PrimaryButton(
            "Открыть личный кабинет"
        ) {

            openLink(
                context,
                "https://lk.westlink.example/astruslogin.jsp"
            )
        }
    }
}
/**
 * Two-step screen: first a menu of payment-request types, then a `RequestScreen` for the chosen
 * type. The type text becomes the form title and so the subject of the shared request.
 */
@Composable
fun StatementsScreen() {

    // An empty string means no type has been chosen yet. The choice survives configuration
    // changes, although the form values held in `RequestScreen` do not.
    var type by rememberSaveable {
        mutableStateOf("")
    }

    if (
        type.isNotEmpty()
    ) {

        RequestScreen(

            type,

            "Обращение по платежу",

            null,

            listOf(

                "Дата платежа",

                "Сумма",

                "Описание ситуации"
            )
        )

        // Early return from the composable, so the menu below is not emitted while a type is
        // chosen. Nothing in this function resets `type`, so the form stays until the screen
        // leaves composition.
        return
    }

    PageColumn {

        listOf(

            "Перенос ошибочного платежа",

            "Перерасчёт",

            "Сообщить о платеже"

        )
            .forEach {

                MenuRow(

                    it,

                    null,

                    Icons.Default.Description

                ) {

                    // For example, tapping "Перерасчёт" sets `type`, the next recomposition takes
                    // the branch above, and a form titled "Перерасчёт" appears with the payment
                    // date, amount and description fields.
                    type = it
                }
            }
    }
}
