package ru.norlatra.android

import android.app.Application
import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cabinet session lives only in memory: a new BillingApi starts without cookies.
 */
class SessionCookies : CookieJar {
    private val store = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            store.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            // An already expired cookie only removes the old copy, which is how the server deletes
            // a cookie.
            if (cookie.expiresAt > System.currentTimeMillis()) store += cookie
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Expired cookies are dropped on each request before matching.
        store.removeAll { it.expiresAt <= System.currentTimeMillis() }
        return store.filter { it.matches(url) }
    }

    @Synchronized
    fun clear() = store.clear()
}

/**
 * The remembered login and password, kept in the app's private preferences.
 */
class CredentialVault(app: Application) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val preferences = app.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    fun read(): Pair<String, String>? {
        // Both values must be present; either one missing reads as no stored login.
        val login = preferences.getString("login", null) ?: return null
        val password = preferences.getString("password", null) ?: return null
        return login to password
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded.
     */
    fun save(login: String, password: String) = preferences.edit().putString("login", login).putString("password", password).commit()

    fun clear() = preferences.edit().clear().commit()
}

/**
 * A missing, null or blank value reads as the fallback; "—" marks it as missing on screen.
 */
fun JSONObject.text(name: String, fallback: String = "—"): String =
    if (isNull(name)) fallback else optString(name).ifBlank { fallback }

/**
 * Entries that are not objects are skipped, e.g. [1, {"a":2}] gives one object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
