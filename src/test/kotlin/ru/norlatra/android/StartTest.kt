/*
 * Launches MainActivity directly and checks the start sequence: the login form after the splash,
 * and a splash that stays up while the stored login has not been read yet.
 */
package ru.norlatra.android

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun loginScreenFollowsTheSplash() {
        // use closes the scenario, so the activity does not outlive the test.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("С возвращением")
            app.onNodeWithText("С возвращением").assertIsDisplayed()
            app.onNodeWithText("Логин").assertIsDisplayed()
            app.onNodeWithText("Пароль").assertIsDisplayed()
            app.onNodeWithText("Войти").assertIsDisplayed()
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun splashShowsWhileTheStoredLoginIsRead() {
        // Holding the main dispatcher keeps the model from finishing its read of the vault.
        Dispatchers.setMain(StandardTestDispatcher())
        // The finally block restores the real main dispatcher even if an assertion fails, so later
        // tests are not left with a queue that never runs.
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // The test dispatcher is never advanced, so the read never finishes. The progress
                // indicator must be showing, and the sign-in button must not exist yet.
                app.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertIsDisplayed()
                app.onNodeWithText("Войти").assertDoesNotExist()
            }
        } finally {
            Dispatchers.resetMain()
        }
    }
}
