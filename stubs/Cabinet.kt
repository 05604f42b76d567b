// Stand-in for the provider's web cabinet (https://cabinet.example/), a sign-in and billing
// service that can't be reached here. It answers the calls BillingApi makes from its own small
// state, read from cabinet.json beside this file, and the request. Nothing is ever paid by
// itself: only a test's own call to credit() adds money.
package ru.norlatra.stubs

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Cabinet(file: File = File("stubs/cabinet.json")) {
    class Subscriber(json: JSONObject) {
        val login: String = json.getString("login")
        var password: String = json.getString("password")
        val number: String = json.getString("number")
        val profile = JSONObject().put("fio", json.getString("name")).put("address", json.getString("address"))
            .put("email", json.getString("email")).put("mobile_phone", json.getString("phone")).put("home_phone", json.getString("homePhone"))
        var balance = BigDecimal(json.getString("balance"))
        val tariff = JSONObject().put("tfp_name", json.getString("tariff")).put("tfp_speed", json.getString("speed")).put("tfp_cost", json.getString("cost"))
        val cost = BigDecimal(json.getString("cost"))
        val services: JSONArray = json.getJSONArray("services")
        val payments: JSONArray = json.getJSONArray("payments")
        var trustDays = 0
        var tvLogin: String = json.getString("tvLogin")
    }

    private val data = JSONObject(file.readText())
    private val subscribers = data.getJSONArray("subscribers").let { list -> (0 until list.length()).map { Subscriber(list.getJSONObject(it)) } }
    private val sessions = ConcurrentHashMap<String, Subscriber>()

    fun subscriber(login: String) = subscribers.first { it.login == login }

    /** A test's own call: money arrives on the account, as a paid bill would bring it. */
    @Synchronized
    fun credit(login: String, amount: String) {
        val subscriber = subscriber(login)
        subscriber.balance += BigDecimal(amount)
        subscriber.trustDays = 0
        subscriber.payments.put(0, JSONArray().put(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).put(amount).put("Банковская карта"))
    }

    @Synchronized
    fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (url.encodedPath == "/ajax/login.jsp") return login(request)
        val session = request.getHeader("Cookie")?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("JSESSIONID=") }?.substringAfter("=")
        // Without a live session the cabinet sends every page to its login page.
        val subscriber = session?.let { sessions[it] } ?: return MockResponse().setResponseCode(302).setHeader("Location", "/astruslogin.jsp")
        return when (url.encodedPath) {
            "/mobile.jsp" -> action(subscriber, url.queryParameter("action").orEmpty(), url.queryParameter("logname").orEmpty())
            "/payment_yookassa_astrus.jsp" -> link(subscriber, url.queryParameter("amount"), "https://yookassa.example/checkout", false)
            "/ajax/sbplink.jsp" -> link(subscriber, url.queryParameter("payment"), "https://qr.nspk.example/pay", true)
            "/exit.jsp" -> { sessions.remove(session); MockResponse().setBody("ok") }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split("&").associate { part ->
            part.substringBefore("=").decode() to part.substringAfter("=", "").decode()
        }
        val subscriber = subscribers.firstOrNull { it.login == form["login"] && it.password == form["password"] && form["owner"] == "ASTRUS" }
            ?: return MockResponse().setBody(JSONObject().put("res", false).toString())
        val session = UUID.randomUUID().toString()
        sessions[session] = subscriber
        return MockResponse().setHeader("Set-Cookie", "JSESSIONID=$session; Path=/; Secure; HttpOnly").setBody(JSONObject().put("res", true).toString())
    }

    private fun action(s: Subscriber, action: String, logname: String): MockResponse {
        val days = if (s.balance.signum() <= 0) s.trustDays else s.balance.multiply(BigDecimal(30)).divide(s.cost, 0, RoundingMode.DOWN).toInt() + s.trustDays
        val ok = JSONObject().put("result", "ok")
        val body: Any = when (action) {
            "action1" -> JSONObject(s.tariff.toString()).put("result", "ok")
            "action11" -> ok.put("ab_id", s.number)
            "action3" -> JSONObject(s.profile.toString()).put("result", "ok")
            "action2" -> ok.put("balance", s.balance.toPlainString()).put("block_days", days.toString()).put("activ_status", if (days > 0) "ON" else "OFF")
            "action4" -> ok.put("payments", JSONArray((0 until s.payments.length()).map { s.payments.getJSONArray(it) }.map { p ->
                JSONObject().put("pay_date", p.getString(0)).put("pay_summ", p.getString(1)).put("pay_sys", p.getString(2))
            }))
            "action6" -> ok.put("services", JSONArray((0 until s.services.length()).map { s.services.getJSONArray(it) }.map { p ->
                JSONObject().put("serv_name", p.getString(0)).put("serv_finalcost", p.getString(1))
            }))
            "recommendpay" -> ok.put("recommendpay", (s.cost - s.balance).max(BigDecimal.ZERO).takeIf { it.signum() > 0 }?.toPlainString() ?: "")
            "set1" -> if (s.trustDays > 0) error("Доверительный платёж уже подключён") else {
                s.trustDays = 3
                ok.put("reason", "Доверительный платёж подключён на 3 дня")
            }
            "h42tv_account_info" -> JSONObject().put("login", s.tvLogin)
            "h42tv_channels" -> data.getJSONArray("tvPackages")
            "h42tv_add_account" -> when {
                s.tvLogin.isNotEmpty() -> error("Аккаунт 24ТВ уже подключён")
                logname.filter(Char::isDigit).length < 10 -> error("Некорректный номер телефона")
                else -> {
                    s.tvLogin = logname.filter(Char::isDigit)
                    ok.put("reason", "Аккаунт 24ТВ создан. Логин: ${s.tvLogin}")
                }
            }
            else -> error("Неизвестное действие")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun link(s: Subscriber, amount: String?, page: String, quoted: Boolean): MockResponse {
        val value = amount?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return MockResponse().setBody(error("Некорректная сумма").toString())
        val url = "$page?account=${s.number}&amount=${value.toPlainString()}"
        return MockResponse().setBody(if (quoted) JSONObject.quote(url) else url)
    }

    private fun error(reason: String) = JSONObject().put("result", "error").put("reason", reason)

    private fun String.decode() = java.net.URLDecoder.decode(this, "UTF-8")
}
