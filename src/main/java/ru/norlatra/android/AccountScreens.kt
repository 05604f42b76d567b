/*
 * Builds the account screens as composables that all draw from one Account snapshot and navigate
 * by calling go with a route string, leaving the route table to the caller. Screens that change
 * data (refresh, top-up, trust payment, logout) call AccountModel directly and read
 * AccountState.busy to disable their buttons and show a spinner while a request runs. Layout comes
 * from the shared PageColumn, Panel, MenuRow, ValueRow and PrimaryButton, so every screen scrolls
 * vertically with 16 dp padding and 14 dp gaps. The relocation, added-account and promo code forms
 * are delegated to RequestScreen, each with its own field labels.
 */
package ru.norlatra.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Home tab with a greeting, a balance panel, a tariff card, a horizontally scrolling row of image
 * tiles and menu rows; every tap becomes a go(route) call except refresh, which calls
 * model.refresh.
 */
@Composable
fun HomeScreen(account: Account, state: AccountState, model: AccountModel, go: (String) -> Unit) {
    PageColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Здравствуйте,", color = muted)
                Text(account.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // Refresh is disabled while state.busy is true, so a second reload cannot start until
            // the first ends; the notification and profile icons only navigate.
            IconButton(model::refresh, enabled = !state.busy) { Icon(Icons.Default.Refresh, "Обновить") }
            IconButton({ go("notifications") }) { Icon(Icons.Default.Notifications, "Уведомления") }
            IconButton({ go("profile") }) { Icon(Icons.Default.Person, "Мой профиль") }
        }
        Panel {
            Text("Баланс", color = muted)
            Text(money(account.balance), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
            ValueRow("Лицевой счёт", account.number)
            ValueRow("Дней до блокировки", account.blockDays)
            // recommendedPayment is nullable, and when the cabinet gives none the row is left out
            // rather than shown empty.
            account.recommendedPayment?.let { ValueRow("Рекомендуемый платёж", money(it)) }
            PrimaryButton("Пополнить баланс") { go("topup") }
        }
        // The clickable is set on the modifier that Panel receives, so the tap area is the whole
        // full-width dark card.
        Panel(Modifier.clickable { go("tariff") }, ink) { TariffHeader(account) }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each tile is a drawable, a caption and a route; the destructured route is captured
            // by the click lambda, so tapping the first tile calls go("promo").
            listOf(
                Triple(R.drawable.story_bonus, "Промокоды", "promo"),
                Triple(R.drawable.story_referral, "Приведи друга", "referral"),
                Triple(R.drawable.story_speed, "Speedtest", "speed"),
                Triple(R.drawable.story_t_v, "24ТВ", "tv"),
            ).forEach { (image, title, route) ->
                Column(Modifier.width(96.dp).clickable { go(route) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Crop fills the 88 dp rounded square without letterboxing; the image has no
                    // content description because the caption below names it.
                    Image(painterResource(image), null, Modifier.size(88.dp).clip(RoundedCornerShape(20.dp)), contentScale = ContentScale.Crop)
                    Text(title, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
        // The Услуги heading and its panel appear only when the account lists at least one
        // service.
        if (account.services.isNotEmpty()) {
            Section("Услуги")
            Panel { TariffServices(account) }
        }
        MenuRow("Доверительный платёж", "Интернет работает, пока вы пополняете счёт", Icons.Default.Handshake, green) { go("trust") }
        MenuRow("История операций", "Платежи по лицевому счёту", Icons.AutoMirrored.Filled.ReceiptLong, blue) { go("history") }
        MenuRow("Магазин", "Роутеры и оборудование для дома", Icons.Default.ShoppingBag) { go("shop") }
    }
}

/**
 * Payment tab: a read-only balance on the dark panel, plus routes to top-up, trust payment,
 * autopay, history, statements and promo codes.
 */
@Composable
fun PaymentScreen(account: Account, go: (String) -> Unit) {
    PageColumn {
        Text("Оплата", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Panel(Modifier, ink) {
            Text("Баланс", color = Color.White.copy(alpha = .6f))
            Text(money(account.balance), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
            // This follows the same null rule as home, so with no recommended payment the line is
            // omitted; with 400.00 it reads Рекомендуемый платёж: 400.00 ₽.
            account.recommendedPayment?.let { Text("Рекомендуемый платёж: ${money(it)}", color = Color.White) }
        }
        PrimaryButton("Пополнить баланс") { go("topup") }
        MenuRow("Доверительный платёж", "Услуги без перерыва до пополнения", Icons.Default.Handshake, green) { go("trust") }
        MenuRow("Автоплатёж", "Пополнение без забот", Icons.Default.Autorenew, blue) { go("autopay") }
        MenuRow("История операций", "Все платежи по счёту", Icons.AutoMirrored.Filled.ReceiptLong, blue) { go("history") }
        MenuRow("Заявления", "Перенос и перерасчёт платежей", Icons.Default.Description, orange) { go("statements") }
        MenuRow("Промокоды", "Скидки и бонусы", Icons.Default.AccountBalanceWallet) { go("promo") }
    }
}

/**
 * Lists the account's contact data, then offers logout through model.logout with no go call, so
 * this screen itself routes nowhere afterwards.
 */
@Composable
fun ProfileScreen(account: Account, go: (String) -> Unit, model: AccountModel) {
    PageColumn {
        Panel {
            Text(account.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            ValueRow("Лицевой счёт", account.number)
            ValueRow("Адрес", account.address)
            ValueRow("Эл. почта", account.email)
            ValueRow("Мобильный телефон", account.phone)
            ValueRow("Домашний телефон", account.homePhone)
            ValueRow("Тариф", account.tariff)
        }
        MenuRow("Настройки", null, Icons.Default.Settings, muted) { go("settings") }
        MenuRow("Добавить лицевой счёт", null, Icons.Default.AddCard) { go("addaccount") }
        MenuRow("Переезд", "Интернет по новому адресу", Icons.Default.LocalShipping) { go("relocation") }
        OutlinedButton(model::logout, Modifier.fillMaxWidth()) { Text("Выйти", color = pink) }
    }
}

/**
 * Second exit point, calling the same model.logout as the profile screen.
 */
@Composable
fun SettingsScreen(go: (String) -> Unit, model: AccountModel) {
    PageColumn {
        MenuRow("Уведомления", null, Icons.Default.Notifications) { go("notifications") }
        MenuRow("Мой профиль", null, Icons.Default.Person) { go("profile") }
        MenuRow("О приложении", null, Icons.Default.Info, muted) { go("about") }
        OutlinedButton(model::logout, Modifier.fillMaxWidth()) { Text("Выйти из аккаунта", color = pink) }
    }
}

@Composable
fun TopUpScreen(account: Account, state: AccountState, model: AccountModel, go: (String) -> Unit) {
    // amount is seeded from the recommended payment, or is empty when there is none, and
    // rememberSaveable keeps the typed value across recreation. The MutableState itself goes to
    // TopUpFormContent, and checkout reads amount.value from that same object.
    val amount = rememberSaveable { mutableStateOf(account.recommendedPayment ?: "") }
    // false means bank card; the two chips stay mutually exclusive because each is selected by the
    // opposite value of this one flag.
    var sbp by rememberSaveable { mutableStateOf(false) }
    PageColumn {
        TopUpFormContent(amount, account)
        Text("Способ оплаты", color = muted, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!sbp, { sbp = false }, { Text("Банковская карта") })
            FilterChip(sbp, { sbp = true }, { Text("СБП") })
        }
        // While busy, the spinner shows and the pay button is disabled with a progress label, so
        // repeated taps cannot start a second checkout.
        if (state.busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = pink)
        // checkout receives the raw text and the method flag; nothing on this screen checks the
        // amount first.
        PrimaryButton(if (state.busy) "Создаём платёж…" else "Оплатить", !state.busy) { model.checkout(amount.value, sbp) }
        MenuRow("Автоплатёж", "Пополнять баланс автоматически", Icons.Default.Autorenew, blue) { go("autopay") }
    }
}

/**
 * Explains the trust payment and starts it through model.activateTrust, with the same busy spinner
 * and disabled button as top-up.
 */
@Composable
fun TrustScreen(state: AccountState, model: AccountModel) {
    PageColumn {
        HeroImage(R.drawable.trust_payment_background)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Image(painterResource(R.drawable.trust_payment_coins), null, Modifier.size(64.dp))
            Text("Интернет не отключится, пока вы пополняете счёт", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text("Доверительный платёж продлевает услуги на несколько дней без пополнения баланса. Условия подключения сообщит личный кабинет.", color = muted)
        if (state.busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = pink)
        PrimaryButton(if (state.busy) "Подключаем…" else "Подключить", !state.busy) { model.activateTrust() }
    }
}

@Composable
fun HistoryScreen(account: Account) {
    PageColumn {
        // The empty state and the payment panels exclude each other: with no payments forEach
        // draws nothing, and with any payment the empty state is skipped.
        if (account.payments.isEmpty()) EmptyState("Платежей пока нет", "Здесь появятся пополнения лицевого счёта", Icons.AutoMirrored.Filled.ReceiptLong)
        account.payments.forEach { payment ->
            Panel {
                // The date sits on the left and the amount, with the rouble sign from money, on
                // the right; the payment system goes beneath in small muted text.
                ValueRow(payment.date, money(payment.amount))
                Text(payment.system, color = muted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun NotificationsScreen() {
    PageColumn {
        EmptyState("Уведомлений нет", "Здесь появятся напоминания об оплате и новости Norlatra", Icons.Default.Notifications)
    }
}

@Composable
fun ReferralScreen() {
    // LocalContext is read during composition because the click lambda is not composable and
    // cannot read it; shareRequest then gets this context with a title and a message.
    val context = LocalContext.current
    PageColumn {
        HeroImage(R.drawable.referral_friend_hero)
        Text("Приводите друзей — получайте бонусы", fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Panel {
            Image(painterResource(R.drawable.referral_gift_background), null, Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
            Text("Друг подключает интернет Norlatra, а вы оба получаете скидку на абонентскую плату.", color = muted)
        }
        PrimaryButton("Пригласить друга") {
            shareRequest(context, "Приведи друга", "Подключайте интернет Norlatra: https://westlink.example")
        }
    }
}

@Composable
fun RelocationScreen() {
    // RequestScreen takes a title, a subtitle, an optional drawable and the field labels;
    // relocation asks for three fields.
    RequestScreen("Переезд", "Интернет по новому адресу", R.drawable.relocation_promo, listOf("Новый адрес", "Дата переезда", "Контактный телефон"))
}

@Composable
fun AddAccountScreen() {
    // This form has no illustration, so the drawable argument is null.
    RequestScreen("Добавить лицевой счёт", "Все счета в одном приложении", null, listOf("Номер лицевого счёта", "Адрес подключения", "Контактный телефон"))
}

@Composable
fun PromoScreen() {
    // Promo code entry reuses the bonus tile image from home and asks for a single field.
    RequestScreen("Промокоды", "Активируйте промокод", R.drawable.story_bonus, listOf("Промокод"))
}

@Composable
fun AboutScreen() {
    // The context is captured here for the same reason as on the referral screen, so the site row
    // can hand it to openLink.
    val context = LocalContext.current
    PageColumn {
        Image(painterResource(R.drawable.norlatra_official_logo), "Homenet", Modifier.width(170.dp).align(Alignment.CenterHorizontally))
        Panel {
            ValueRow("Приложение", "Norlatra")
            ValueRow("Версия", "1.0")
            Text("Личный кабинет абонента: баланс, оплата, тариф и услуги.", color = muted)
        }
        MenuRow("Сайт провайдера", "westlink.example", Icons.Default.Language) { openLink(context, "https://westlink.example") }
    }
}
