/*
 * Checks BillingApi against a MockWebServer. The tests cover how it follows redirects, which
 * failures become a BillingException with which message or expired flag, how account copes with
 * failing side calls, and what checkout accepts. Replies are either queued in order with reply or
 * routed through a dispatcher by the action query parameter, and refusal runs a call and returns
 * the BillingException that the call must throw.
 */
package ru.norlatra.android

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingApiTest {
    private val server = MockWebServer()
    /**
     * lazy builds the client only on its first use inside a test, against the server's root URL.
     */
    private val api by lazy { BillingApi(server.url("/")) }

    @After
    fun stop() = server.shutdown()

    /**
     * Replies are served first in, first out, and a Location header is added only when one is
     * given.
     */
    private fun reply(code: Int, body: String = "", location: String? = null) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { location?.let { setHeader("Location", it) } })

    /**
     * When the block succeeds, an AssertionError is thrown; it is not a BillingException, so it
     * escapes the catch and fails the test.
     */
    private fun refusal(block: () -> Unit): BillingException = try {
        block()
        throw AssertionError("no BillingException")
    } catch (e: BillingException) {
        e
    }

    @Test
    fun redirectsAreCheckedHopByHop() {
        reply(302, location = "/mobile.jsp?action=again")
        reply(200, """{"result":"ok"}""")
        api.objectAction("action1")
        // Each hop is a separate recorded request: the first takeRequest drops the original and
        // the second shows the followed path. Every later check drains its own requests so the
        // queue stays aligned.
        server.takeRequest()
        assertEquals("/mobile.jsp?action=again", server.takeRequest().path)

        // A redirect to another host is refused, while a redirect to the login page and a 403 both
        // mark the session expired.
        reply(302, location = "https://elsewhere.example/mobile.jsp")
        assertEquals("Небезопасное перенаправление отклонено", refusal { api.objectAction("action1") }.message)
        server.takeRequest()

        reply(302, location = "/astruslogin.jsp")
        assertTrue(refusal { api.objectAction("action1") }.expired)
        server.takeRequest()

        reply(403)
        assertTrue(refusal { api.objectAction("action1") }.expired)
        server.takeRequest()

        // A 307 repeats the POST with its body, while a 303 turns the follow-up into a GET.
        reply(307, location = "/ajax/login.jsp?again")
        reply(200, """{"res":true}""")
        api.login("ivanov", "secret1")
        server.takeRequest()
        server.takeRequest().let { assertEquals("POST", it.method); assertTrue("password=secret1" in it.body.readUtf8()) }

        reply(303, location = "/ajax/login.jsp?again")
        reply(200, """{"res":true}""")
        api.login("ivanov", "secret1")
        server.takeRequest()
        assertEquals("GET", server.takeRequest().method)

        // Six 302 replies in a row exceed the hop limit.
        repeat(6) { reply(302, location = "/mobile.jsp") }
        assertEquals("Слишком много перенаправлений", refusal { api.objectAction("action1") }.message)
    }

    @Test
    fun accountLoadsWhenTheBestEffortCallsFail() {
        server.dispatcher = object : Dispatcher() {
            // Any action not listed gets a 500, so the account must still load while those calls
            // fail.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.queryParameter("action")) {
                "action1" -> MockResponse().setBody("""{"result":"ok","tfp_name":"Домашний","tfp_speed":"100","tfp_cost":"600"}""")
                "action11" -> MockResponse().setBody("""{"result":"ok","ab_id":"100977"}""")
                "action3" -> MockResponse().setBody("""{"result":"ok","fio":""}""")
                "action2" -> MockResponse().setBody("""{"result":"ok","balance":"-5","activ_status":"OFF"}""")
                "action4" -> MockResponse().setBody("""{"result":"ok","payments":[{"pay_date":"01.11.2026","pay_summ":"600"}]}""")
                "recommendpay" -> MockResponse().setBody("""{"result":"error"}""")
                "h42tv_channels" -> MockResponse().setBody("не JSON")
                else -> MockResponse().setResponseCode(500)
            }
        }
        val account = api.account()
        assertEquals("100977", account.number)
        // An empty fio falls back to Абонент, a missing block-days value to —, the OFF status to
        // blocked, and a payment without a system to Платёж.
        assertEquals("Абонент", account.name)
        assertEquals("—", account.blockDays)
        assertTrue(account.blocked)
        assertNull(account.recommendedPayment)
        assertEquals(listOf(Payment("01.11.2026", "600", "Платёж")), account.payments)
        // The error answer to recommendpay and the non-JSON channel list leave no recommendation,
        // no services and no TV.
        assertTrue(account.services.isEmpty() && account.tvPackages.isEmpty())
        assertFalse(account.tvConnected)
    }

    @Test
    fun failuresReadAsFriendlyMessages() {
        reply(500)
        // The HTTP status code becomes part of the message.
        assertEquals("Личный кабинет временно недоступен (HTTP 500). Попробуйте позже.", refusal { api.objectAction("action1") }.message)
        reply(200, "<html>")
        assertEquals("Не удалось прочитать ответ авторизации", refusal { api.login("ivanov", "secret1") }.message)
        reply(200, """{"res":false}""")
        // A false res means a wrong password and is flagged expired, unlike the unreadable answer
        // just before it.
        refusal { api.login("ivanov", "wrong") }.let { assertEquals("Неверный логин или пароль", it.message); assertTrue(it.expired) }
        reply(200, """{"result":"error","reason":"Услуга недоступна"}""")
        assertEquals("Услуга недоступна", refusal { api.trustPayment() }.message)
        reply(200, """{"result":"ok","ab_id":""}""")
        // These replies answer any further requests that account issues after the empty ab_id.
        repeat(4) { reply(200, """{"result":"ok","payments":[]}""") }
        assertEquals("В ответе нет данных лицевого счёта", refusal { api.account() }.message)
    }

    @Test
    fun checkoutTakesOnlyHttpsLinks() {
        // The body is a JSON string with escaped slashes, and checkout returns it unescaped.
        reply(200, "\"https:\\/\\/pay.example\\/card?amount=500\"")
        assertEquals("https://pay.example/card?amount=500", api.checkout("500", false))
        assertEquals("/payment_yookassa_astrus.jsp?amount=500", server.takeRequest().path)
        reply(200, "https://pay.example/sbp")
        api.checkout("1,5", true)
        // The comma in 1,5 reaches the request as a decimal point.
        assertEquals("/ajax/sbplink.jsp?payment=1.5", server.takeRequest().path)
        reply(200, "http://pay.example/card")
        assertEquals("Некорректная платёжная ссылка", refusal { api.checkout("500", false) }.message)
        reply(200, """{"reason":"Платёж отклонён"}""")
        assertEquals("Платёж отклонён", refusal { api.checkout("500", false) }.message)
        // parseAmount is checked directly, without a request, for a fraction under one, a value
        // over a hundred thousand and a negative one.
        listOf("0.999", "100001", "-5").forEach { assertTrue(refusal { BillingApi.parseAmount(it) }.message!!.startsWith("Введите сумму")) }
    }
}
