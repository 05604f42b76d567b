/*
 * ViewModel that keeps the account screen's state in one StateFlow and runs login, account
 * refresh, checkout and the other billing calls on the IO dispatcher. At start it reads saved
 * credentials and refreshes the account, or ends the starting phase if there are none. Each
 * request method returns at once while busy is set, and it sets busy itself while it runs. A
 * generation token taken at the start of a request is compared when the result arrives, so that
 * results arriving after logout are dropped.
 */
package ru.norlatra.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountModel(app: Application) : AndroidViewModel(app) {
    private val api = BillingApi()
    private val vault = CredentialVault(app)
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    /**
     * Holds the trimmed login and the password of the current session, or null when there is none.
     * It is set from the vault or by a successful login, and cleared by logout or by an expired
     * session.
     */
    private var credentials: Pair<String, String>? = null
    // Bumped on logout so that results of requests started earlier are ignored.
    private var generation = 0

    init {
        viewModelScope.launch {
            credentials = withContext(Dispatchers.IO) { vault.read() }
            // When no credentials are saved, starting is cleared here. Otherwise the finally block
            // in refresh clears it.
            if (credentials != null) refresh() else mutable.update { it.copy(starting = false) }
        }
    }

    fun clearError() = mutable.update { it.copy(error = null) }
    fun clearNotice() = mutable.update { it.copy(notice = null) }

    fun login(login: String, password: String, remember: Boolean) {
        if (mutable.value.busy) return
        if (login.isBlank() || password.isEmpty()) {
            mutable.update { it.copy(error = "Введите логин и пароль") }
            return
        }
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            // Here the token is taken inside the coroutine, while the other request methods take
            // it before launching.
            val token = generation
            try {
                val profile = withContext(Dispatchers.IO) {
                    api.login(login, password)
                    api.account()
                }
                if (token != generation) return@launch
                // Credentials are kept only after the token check. With remember off, the vault is
                // cleared, so credentials saved earlier do not stay.
                credentials = login.trim() to password
                withContext(Dispatchers.IO) {
                    if (remember) vault.save(login.trim(), password) else vault.clear()
                }
                mutable.update { it.copy(account = profile, starting = false) }
            } catch (error: Exception) {
                // Cancellation of viewModelScope is rethrown rather than shown as an error.
                if (error is CancellationException) throw error
                // Drops any session that the failed login may have left in api before the error is
                // shown.
                api.clearSession()
                mutable.update { it.copy(error = friendly(error)) }
            } finally {
                mutable.update { it.copy(busy = false, starting = false) }
            }
        }
    }

    fun refresh() {
        // Without credentials there is nothing to refresh, so only the error is cleared.
        val current = credentials ?: return clearError()
        if (mutable.value.busy) return
        val token = generation
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            try {
                val profile = withContext(Dispatchers.IO) {
                    api.login(current.first, current.second)
                    api.account()
                }
                if (token == generation) mutable.update { it.copy(account = profile) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token != generation) return@launch
                // An expired BillingException wipes the saved and in-memory credentials and the
                // account before the error is shown.
                if (error is BillingException && error.expired) {
                    vault.clear()
                    credentials = null
                    mutable.update { it.copy(account = null) }
                }
                mutable.update { it.copy(error = friendly(error)) }
            } finally {
                mutable.update { it.copy(busy = false, starting = false) }
            }
        }
    }

    fun checkout(amount: String, sbp: Boolean) {
        if (mutable.value.busy) return
        val token = generation
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            try {
                // Parsing happens inside try, so an invalid amount ends as an error message, and
                // the normalized string is both sent and stored in the checkout.
                val normalized = BillingApi.parseAmount(amount).toPlainString()
                val url = withContext(Dispatchers.IO) { api.checkout(normalized, sbp) }
                if (token == generation) {
                    mutable.update { it.copy(checkout = PaymentCheckout(url = url, amount = normalized, sbp = sbp)) }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == generation) mutable.update { it.copy(error = friendly(error)) }
            } finally {
                // Busy is left alone when logout has changed the generation, because logout sets
                // busy itself.
                if (token == generation) mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun closeCheckout() {
        // refresh reloads the account afterwards, unless another request is busy or no credentials
        // are held.
        mutable.update { it.copy(checkout = null) }
        refresh()
    }

    fun activateTrust() = operation { api.trustPayment() }

    fun createTv(phone: String) = operation { api.createTv(phone) }

    /**
     * The block runs on IO, and the string it returns becomes the notice.
     */
    private fun operation(block: () -> String) {
        if (mutable.value.busy) return
        val token = generation
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            try {
                val resultMessage = withContext(Dispatchers.IO) { block() }
                if (token == generation) {
                    mutable.update { it.copy(notice = resultMessage) }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == generation) mutable.update { it.copy(error = friendly(error)) }
            } finally {
                // Unlike checkout, busy is cleared here whatever the generation.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun logout() {
        if (mutable.value.busy) return
        // Bumping generation first makes every running request discard its result.
        generation += 1
        credentials = null
        vault.clear()
        // The state is reset to a fresh one that stays busy until the server logout returns.
        mutable.value = AccountState(starting = false, busy = true)
        viewModelScope.launch {
            // runCatching ignores a failed server logout, since the local state is already
            // cleared.
            withContext(Dispatchers.IO) { runCatching { api.logout() } }
            mutable.update { it.copy(busy = false) }
        }
    }

    /**
     * A BillingException's message is shown as it is, and other errors map to fixed Russian texts
     * by type.
     */
    private fun friendly(error: Exception): String = when (error) {
        is BillingException -> error.message!!
        is UnknownHostException -> "Нет связи с сервером. Проверьте интернет."
        is SocketTimeoutException -> "Сервер не ответил вовремя. Повторите попытку."
        else -> "Не удалось выполнить запрос. Попробуйте ещё раз."
    }
}
