/*
 * Base for UI tests that launch MainActivity the way a user does, against a StandIns server over a
 * Cabinet that each test can change. The compose rule starts no activity by itself: start launches
 * or relaunches one through ActivityScenario, while logIn, waitFor and tap find nodes by their
 * visible text.
 */
package ru.norlatra.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import ru.norlatra.stubs.Cabinet
import ru.norlatra.stubs.StandIns

/** The app from MainActivity, as a user meets it, with the stand-ins running. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh cabinet and server.
     * server is a var so that a test can replace it and stop still shuts down the current one.
     */
    val cabinet = Cabinet()
    var server = StandIns.start(cabinet)

    @get:Rule
    val app = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    // The view model factory keeps the first test's Application, and with it that test's stored
    // login, unless it is dropped before each test.
    @Before
    fun forget() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    @After
    fun stop() {
        // The activity is closed before the server goes down.
        scenario?.close()
        server.shutdown()
    }

    fun start() {
        // Closing the previous activity first makes each start behave like a cold launch that
        // rereads the stored login.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun logIn(login: String = "ivanov", password: String = "secret1", remember: Boolean = true) {
        start()
        waitFor("Войти")
        app.onNodeWithText("Логин").performTextReplacement(login)
        app.onNodeWithText("Пароль").performTextReplacement(password)
        // onNode needs exactly one toggleable node and fails otherwise; the click flips its state.
        if (!remember) app.onNode(isToggleable()).performClick()
        tap("Войти")
    }

    /**
     * This throws once 15 seconds pass with no node containing the text.
     */
    fun waitFor(text: String) = app.waitUntil(15_000) { app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String) {
        waitFor(text)
        // Unlike waitFor, this lookup matches whole texts only, so tap needs the exact label.
        val node = app.onNodeWithText(text)
        // performScrollTo fails for a node outside any scrolling container; that failure is
        // ignored and the click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
}
