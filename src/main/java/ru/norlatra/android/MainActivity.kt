/*
 * Hosts the app's Compose UI: the activity sets its content to NorlatraRoot, which reads
 * AccountModel's state flow and picks a splash, the login form or the signed-in shell. Dialogs for
 * errors, notices and an open checkout are composed after that main content, so they appear over
 * whichever screen is active. The shell owns a navigation controller whose current route drives
 * the top bar, the bottom tab bar and the busy indicator. It also owns a cart map that the shop
 * and cart screens share. User actions go back as calls on the model, and the resulting state
 * change recomposes the tree.
 */
package ru.norlatra.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel() inside NorlatraRoot resolves against this activity, so the AccountModel
        // outlives configuration changes while the content here is rebuilt.
        setContent { NorlatraRoot() }
    }
}

/**
 * These routes count as top-level tabs. AppShell shows the bottom navigation bar only while the
 * current route is one of these four.
 */
val tabRoutes = listOf("home", "payment", "services", "support")
/**
 * Maps each route string to a display title. Its keys are the same set of routes registered in
 * AppShell's NavHost, so a destination added there without an entry here leaves this map
 * incomplete.
 */
val screenTitles = mapOf(
    "home" to "Главная",
    "payment" to "Оплата",
    "services" to "Сервисы",
    "support" to "Поддержка",
    "profile" to "Мой профиль",
    "settings" to "Настройки",
    "tariff" to "Мой тариф",
    "topup" to "Пополнить баланс",
    "trust" to "Доверительный платёж",
    "history" to "История операций",
    "tv" to "Телевидение",
    "mobile" to "Мобильная связь",
    "intercom" to "Умный домофон",
    "shop" to "HomenetShop",
    "cart" to "Корзина",
    "speed" to "Speedtest",
    "notifications" to "Уведомления",
    "referral" to "Приведи друга",
    "relocation" to "Переезд",
    "staticip" to "Статический IP",
    "block" to "Добровольная блокировка",
    "autopay" to "Автоплатёж",
    "statements" to "Заявления",
    "addaccount" to "Добавить лицевой счёт",
    "tariffs" to "Тарифы",
    "promo" to "Промокоды",
    "about" to "О приложении",
    "channels" to "Телеканалы",
)

/**
 * Chooses the top-level screen from the model's state: a splash while state.starting is true, the
 * login form while account is null, and AppShell otherwise. collectAsStateWithLifecycle pauses
 * collection while the activity is below STARTED, and the latest state is picked up again on
 * return.
 */
@Composable
fun NorlatraRoot(model: AccountModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    Surface(modifier = Modifier.fillMaxSize(), color = paper) {
        if (state.starting) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    Image(
                        painter = painterResource(R.drawable.norlatra_official_logo),
                        contentDescription = "Homenet",
                        modifier = Modifier.width(170.dp),
                    )
                    CircularProgressIndicator(color = pink)
                }
            }
        } else if (state.account == null) LoginScreen(state, model) else AppShell(state, model)
        // Dismissing only clears the error. The retry button calls refresh alone and leaves
        // state.error to whatever refresh does with it.
        state.error?.let { error ->
            AlertDialog(
                onDismissRequest = model::clearError,
                title = { Text("Не удалось загрузить данные") },
                text = { Text(error) },
                confirmButton = {
                    TextButton(onClick = model::refresh) { Text("Повторить") }
                },
            )
        }
        // Both dismissing and confirming clear the notice and then call refresh, so a completed
        // action is reflected in the data behind the dialog.
        state.notice?.let { notice ->
            AlertDialog(
                onDismissRequest = { model.clearNotice(); model.refresh() },
                title = { Text("Готово") },
                text = { Text(notice) },
                confirmButton = { TextButton(onClick = { model.clearNotice(); model.refresh() }) { Text("ОК") } },
            )
        }
        // Closing the checkout clears it in the model and reloads the account.
        state.checkout?.let { CheckoutSheet(it, model::closeCheckout) }
    }
}

@Composable
fun LoginScreen(state: AccountState, model: AccountModel) {
    // Login text, password visibility and the remember flag use rememberSaveable and survive
    // activity recreation. The password and the recovery flag use plain remember, so they reset to
    // empty and closed when the activity is recreated.
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var visible by rememberSaveable { mutableStateOf(false) }
    var rememberLogin by rememberSaveable { mutableStateOf(true) }
    var recovery by remember { mutableStateOf(false) }
    // This can be null when no software keyboard controller is available, hence the safe calls
    // below.
    val keyboard = LocalSoftwareKeyboardController.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(60.dp))
        Image(
            painter = painterResource(R.drawable.norlatra_official_logo),
            contentDescription = "Homenet",
            modifier = Modifier
                .width(170.dp)
                .height(42.dp)
                .align(Alignment.CenterHorizontally),
        )
        Spacer(modifier = Modifier.height(42.dp))
        Text("С возвращением", fontWeight = FontWeight.Bold, fontSize = 28.sp)
        Text("Все услуги Homenet — в одном приложении", color = muted, fontSize = 14.sp)
        OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Логин") },
            shape = RoundedCornerShape(16.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
            singleLine = true,
        )
        // The trailing icon flips visible, which swaps the mask for VisualTransformation.None.
        // Pressing Done submits the same way as the button below: it hides the keyboard, then
        // calls login with the current fields and the remember flag.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            shape = RoundedCornerShape(16.dp),
            trailingIcon = {
                IconButton(onClick = { visible = !visible }) {
                    VisibilityIcon(visible)
                }
            },
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { keyboard?.hide(); model.login(login, password, rememberLogin) }),
            singleLine = true,
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // rememberLogin starts as true and is passed as the third argument of model.login.
            Checkbox(checked = rememberLogin, onCheckedChange = { rememberLogin = it })
            Text("Запомнить меня", fontSize = 14.sp)
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = { recovery = true }) {
                RecoveryLabel()
            }
        }
        // While state.busy is true the label reads Входим… and !state.busy is passed as
        // PrimaryButton's second argument. The keyboard is hidden before login is called.
        PrimaryButton(if (state.busy) "Входим…" else "Войти", !state.busy) {
            keyboard?.hide()
            model.login(login, password, rememberLogin)
        }
        Text(
            "Используйте логин и пароль от личного кабинета",
            modifier = Modifier.fillMaxWidth(),
            color = muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(22.dp))
        Image(
            painter = painterResource(R.drawable.login_hero),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp),
        )
        Spacer(modifier = Modifier.height(20.dp))
    }
    // The recovery sheet is composed outside the scrolling Column, so it is not part of the form's
    // scroll. Its close callback sets recovery to false, which drops the sheet on the next
    // recomposition.
    if (recovery) WebSheet("Восстановление доступа", "https://lk.isp.example/astruslogin.jsp", false) { recovery = false }
}

/**
 * Builds the signed-in UI around one NavController. The current route decides which bars are
 * shown, and NavHost maps every route string to its screen with the non-null account, model and
 * the shared navigation lambda.
 */
@Composable
fun AppShell(state: AccountState, model: AccountModel) {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    // Before NavHost has pushed its first entry, entry is null. The fallback equals
    // startDestination, so the bars render as they do for the home tab.
    val route = entry?.destination?.route ?: "home"
    // Reached only when state.account is non-null (NorlatraRoot picks AppShell then), so this return
    // is a guard against a logout racing recomposition; it sits after the nav controller is
    // remembered so the remember calls above keep their order.
    val account = state.account ?: return
    // ShopScreen and CartScreen receive this same map, so changes made in one are visible in the
    // other. It is held by remember, so it lasts while navigating inside the shell but is lost
    // once AppShell leaves the composition, for example when account becomes null.
    val cart = remember { mutableStateMapOf<Int, Int>() }
    // Remembered per nav controller so screens get a stable lambda. launchSingleTop stops navigate
    // from stacking a second copy of a destination already on top; calling go with "cart" twice
    // leaves one cart entry.
    val go: (String) -> Unit = remember(nav) { { target -> nav.navigate(target) { launchSingleTop = true } } }
    Scaffold(
        topBar = {
            if (route !in listOf("home", "payment")) {
                TopAppBar(
                    title = { AppBarTitle(route) },
                    navigationIcon = { AppBarNavigation(route, nav) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
                )
            }
        },
        bottomBar = {
            if (route in tabRoutes) NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
                NavigationBarItems(route, nav)
            }
        },
        containerColor = paper,
    ) { inner ->
        Box(modifier = Modifier.padding(inner), contentAlignment = Alignment.TopStart) {
            // Each route here matches a screenTitles key. Screens that trigger account actions get
            // the model or one of its method references, and the rest get only go or nothing.
            NavHost(navController = nav, startDestination = "home") {
                composable("home") { HomeScreen(account, state, model, go) }
                composable("payment") { PaymentScreen(account, go) }
                composable("services") { ServicesScreen(account, go) }
                composable("support") { SupportScreen() }
                composable("profile") { ProfileScreen(account, go, model) }
                composable("settings") { SettingsScreen(go, model) }
                composable("topup") { TopUpScreen(account, state, model, go) }
                composable("trust") { TrustScreen(state, model) }
                composable("history") { HistoryScreen(account) }
                composable("tariff") { TariffScreen(account, go) }
                composable("tariffs") { TariffOptionsScreen(go) }
                composable("tv") { TelevisionScreen(account, state.busy, model::createTv, go) }
                composable("channels") { ChannelsScreen() }
                composable("mobile") { MobileScreen(go) }
                composable("intercom") { IntercomScreen(go) }
                composable("shop") { ShopScreen(cart, go) }
                composable("cart") { CartScreen(cart) }
                composable("speed") { SpeedScreen() }
                composable("notifications") { NotificationsScreen() }
                composable("referral") { ReferralScreen() }
                composable("relocation") { RelocationScreen() }
                composable("staticip") { StaticIpScreen() }
                composable("block") { BlockScreen() }
                composable("autopay") { AutopayScreen() }
                composable("statements") { StatementsScreen() }
                composable("addaccount") { AddAccountScreen() }
                composable("promo") { PromoScreen() }
                composable("about") { AboutScreen() }
            }
            // The topup, trust and tv screens are handed state or state.busy directly, so the
            // shell's own progress bar is skipped on those routes. Elsewhere a busy model shows a
            // full-width bar pinned to the top of the content.
            if (state.busy && route !in listOf("topup", "trust", "tv")) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter),
                    color = pink,
                )
            }
        }
    }
}
