/*
 * Wraps a billing cabinet's web endpoints: login, reading account data, creating payment links,
 * and logout. Each call builds a request with request() and runs it through send(). send() follows
 * redirects by hand, keeps every hop on the base origin, and turns auth failures and login-page
 * redirects into a BillingException flagged as expired. When no client is passed in, the
 * instance's own cookie jar carries the session, so login must succeed before account or payment
 * calls. logout and clearSession empty that jar.
 */
package ru.norlatra.android

import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class BillingApi(val base: HttpUrl = "https://cabinet.example/".toHttpUrl(), provided: OkHttpClient? = null) {
    private val cookies = SessionCookies()
    /**
     * Automatic redirects are off so send() can inspect each hop. callTimeout caps the whole call
     * at 45 seconds. Only the default builder gets the cookies jar; a provided client keeps its
     * own.
     */
    private val client = (provided?.newBuilder() ?: OkHttpClient.Builder().cookieJar(cookies))
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(25, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS)
        .build()

    private fun request(path: String, params: Map<String, String> = emptyMap()): Request.Builder {
        val url = base.resolve(path)!!.newBuilder().also { b -> params.forEach { b.addQueryParameter(it.key, it.value) } }.build()
        return Request.Builder().url(url).header("Accept", "application/json").header("X-Requested-With", "XMLHttpRequest").header("User-Agent", "Cabinet Android/1.0")
    }

    @Throws(BillingException::class)
    private fun send(initial: Request): String {
        var next = initial
        // Each pass runs one request. return@repeat moves on with the redirected request, so a
        // sixth redirect reaches the throw after the loop.
        repeat(6) {
            client.newCall(next).execute().use { response ->
                if (response.code in listOf(401, 403)) throw BillingException("Сессия завершилась. Войдите снова.", true)
                if (response.isRedirect) {
                    val location = response.header("Location") ?: throw BillingException("Сервер вернул пустое перенаправление")
                    val target = response.request.url.resolve(location) ?: throw BillingException("Некорректный адрес сервера")
                    // http://host:443 on the base host is treated as https; any other change of origin is rejected.
                    val safeTarget = if (target.scheme == "http" && target.host == base.host && target.port == 443) {
                        target.newBuilder().scheme("https").port(443).build()
                    } else target
                    if (safeTarget.host != base.host || safeTarget.scheme != base.scheme || safeTarget.port != base.port || safeTarget.username.isNotEmpty() || safeTarget.password.isNotEmpty()) throw BillingException("Небезопасное перенаправление отклонено")
                    // A redirect to a login.jsp outside /ajax/ means the server dropped the
                    // session.
                    if ("login.jsp" in safeTarget.encodedPath && !safeTarget.encodedPath.startsWith("/ajax/")) throw BillingException("Сессия завершилась. Войдите снова.", true)
                    // A 301, 302 or 303 is replayed as a GET without Content-Type. Any other
                    // redirect code repeats the original method and body.
                    next = if (response.code in listOf(301, 302, 303)) next.newBuilder().url(safeTarget).get().removeHeader("Content-Type").build() else next.newBuilder().url(safeTarget).build()
                    return@repeat
                }
                if (!response.isSuccessful) throw BillingException("Личный кабинет временно недоступен (HTTP ${response.code}). Попробуйте позже.")
                return response.body?.string() ?: throw BillingException("Пустой ответ сервера")
            }
        }
        throw BillingException("Слишком много перенаправлений")
    }

    fun login(login: String, password: String) {
        // Only the login is trimmed; the password is sent as typed.
        val form = FormBody.Builder().add("login", login.trim()).add("password", password).add("owner", "ASTRUS").build()
        val text = send(request("ajax/login.jsp").header("Referer", base.resolve("astruslogin.jsp").toString()).post(form).build())
        val payload = runCatching { JSONObject(text) }.getOrElse { throw BillingException("Не удалось прочитать ответ авторизации") }
        // A missing or false res counts as bad credentials, also flagged as expired.
        if (!payload.optBoolean("res")) throw BillingException("Неверный логин или пароль", true)
    }

    fun objectAction(action: String, params: Map<String, String> = emptyMap()): JSONObject {
        // The action pair is added last, so it overrides any "action" key in params.
        val text = send(request("mobile.jsp", params + ("action" to action)).build())
        val payload = runCatching { JSONObject(text) }.getOrElse { throw BillingException("Не удалось прочитать ответ личного кабинета") }
        // Any result other than "ok" throws, using the server's reason when one is present.
        if (payload.text("result") != "ok") throw BillingException(payload.text("reason", "Сервер не выполнил запрос"))
        return payload
    }

    @Throws(BillingException::class)
    fun recommendedPayment(): String? = try { objectAction("recommendpay").text("recommendpay", "").ifEmpty { null } } catch (e: BillingException) { if (e.expired) throw e else null } catch (e: IOException) { null }

    fun account(): Account {
        // These five calls are required, and any failure propagates to the caller.
        val tariff = objectAction("action1"); val identity = objectAction("action11"); val profile = objectAction("action3"); val balance = objectAction("action2"); val history = objectAction("action4").getJSONArray("payments")
        val number = identity.text("ab_id", ""); if (number.isBlank() || balance.isNull("balance")) throw BillingException("В ответе нет данных лицевого счёта")
        val direct = recommendedPayment()
        // Services and TV data are optional. runCatching turns every failure here, even an expired
        // session, into an empty list or false.
        val services = runCatching { objectAction("action6").getJSONArray("services").objects().map { it.text("serv_name") to it.text("serv_finalcost") } }.getOrDefault(emptyList())
        // The TV calls use send directly, so no "ok" check applies. The account exists when login
        // is non-empty.
        val tvAccountExists = runCatching { send(request("mobile.jsp", mapOf("action" to "h42tv_account_info")).build()).let { JSONObject(it).text("login", "").isNotEmpty() } }.getOrDefault(false)
        val tvPackages = runCatching { JSONArray(send(request("mobile.jsp", mapOf("action" to "h42tv_channels")).build())).objects().map { TvPackage(it.text("code"), it.text("name"), it.text("cost")) } }.getOrDefault(emptyList())
        // The account counts as blocked when activ_status is "OFF".
        return Account(number, profile.text("fio", "Абонент"), profile.text("address"), profile.text("email"), profile.text("mobile_phone"), profile.text("home_phone"), balance.text("balance"), balance.text("block_days"), tariff.text("tfp_name"), tariff.text("tfp_speed"), tariff.text("tfp_cost"), balance.text("activ_status") == "OFF", direct, history.objects().map { Payment(it.text("pay_date"), it.text("pay_summ"), it.text("pay_sys", "Платёж")) }, services, tvAccountExists, tvPackages)
    }

    fun checkout(input: String, sbp: Boolean): String {
        // The amount is validated before any request is made.
        val amount = parseAmount(input)
        val path = if (sbp) "ajax/sbplink.jsp" else "payment_yookassa_astrus.jsp"
        // The two endpoints take the amount under different parameter names.
        val text = send(request(path, mapOf((if (sbp) "payment" else "amount") to amount.toPlainString())).header("Referer", base.resolve("payment.jsp").toString()).build()).trim()
        // A reply starting with { is an error object. Otherwise it is a bare URL or a JSON string
        // literal.
        if (text.startsWith("{")) throw BillingException(JSONObject(text).text("reason", "Не удалось создать платёж"))
        val value = if (text.startsWith('"')) runCatching { JSONArray("[" + text + "]").getString(0) }.getOrElse { throw BillingException("Некорректная платёжная ссылка") } else text
        // Only https links without user info are returned.
        val url = value.toHttpUrlOrNull(); if (url == null || !url.isHttps || url.username.isNotEmpty() || url.password.isNotEmpty()) throw BillingException("Некорректная платёжная ссылка")
        return url.toString()
    }

    fun trustPayment(): String = objectAction("set1").text("reason", "Доверительный платёж подключён")
    fun createTv(phone: String): String = objectAction("h42tv_add_account", mapOf("logname" to phone)).text("reason", "Аккаунт 24ТВ создан")
    @Throws(BillingException::class)
    fun logout() { try { send(request("exit.jsp").build()) } finally { cookies.clear() } }
    fun clearSession() { cookies.clear() }

    companion object {
        fun parseAmount(input: String): BigDecimal {
            // "12,5" becomes 12.5 and passes. "0.99" is below 1, "1.234" has three decimals, and
            // "1e3" fails the pattern, so all three throw.
            val cleaned = input.trim().replace(',', '.')
            val value = cleaned.toBigDecimalOrNull()
            if (!cleaned.matches(Regex("[0-9]+(?:\\.[0-9]{1,2})?")) || value == null || value < BigDecimal.ONE || value > BigDecimal(100_000)) throw BillingException("Введите сумму от 1 до 100 000 ₽, не более двух знаков после запятой")
            return value
        }
    }
}
