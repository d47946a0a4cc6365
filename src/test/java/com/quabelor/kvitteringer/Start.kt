package com.quabelor.kvitteringer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (README): Robolectric, the app's host, starts App and then MainActivity with the
 * launcher's intent, prints the texts on the screen and saves a screenshot to target/start.png.
 * Not a test: surefire runs it only when asked for with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        lateinit var activity: MainActivity
        ActivityScenario.launch<MainActivity>(launcher).onActivity { activity = it }
        // Gives the update check at start its time to answer.
        runCatching { compose.waitUntil(5_000) { Updates.available.value != null } }
        compose.waitForIdle()
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach {
            println("SCREEN | " + it.config[SemanticsProperties.Text].joinToString(" "))
        }
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT $file")
    }
}
