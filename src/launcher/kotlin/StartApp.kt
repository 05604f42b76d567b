// The start command's launcher (README): Robolectric, the app's host here, creates MainActivity
// with the stand-ins running, waits for the first screen, prints its texts and saves a picture
// of it as target/start.png. Not a test of a job.
package ru.norlatra.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.norlatra.stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StandIns.start()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The "Войти" text marks the first screen as drawn; after 10 seconds without it the run
        // fails.
        app.waitUntil(10_000) { app.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty() }
        app.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .forEach { node -> node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) } }
        }
        val view = app.activity.window.decorView
        // Same size as the decor view; native graphics mode lets draw() put real pixels into it.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Снимок экрана: target/start.png")
        server.shutdown()
    }
}
