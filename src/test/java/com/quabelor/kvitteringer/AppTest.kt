package com.quabelor.kvitteringer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quabelor.kvitteringer.data.ReceiptStore
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

/** Compose's test rule runs the app's effects on its own dispatcher; these tests find and click nodes. */
abstract class AppTest : Host() {
    @get:Rule
    val compose = createEmptyComposeRule()

    fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    /** Taps a save button on the edit screen and waits until the saved receipt's detail shows. */
    fun save(button: String) {
        click(button)
        compose.waitUntil(10_000) { Nav.screen is Screen.Detail }
    }

    fun waitFor(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Starts each test clean and plays the parts of the phone: launcher, camera, version server. */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
    val app: App get() = ApplicationProvider.getApplicationContext()
    lateinit var activity: MainActivity
    lateinit var scenario: ActivityScenario<MainActivity>
    private val downUrl = System.getProperty("kvitteringer.versionUrl")
    private var server: HttpServer? = null
    var fetches = 0

    @Before
    fun startClean() {
        Nav.screen = Screen.Home
        Nav.pendingPhoto = null
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        reloadStore()
    }

    @After
    fun stopServer() {
        server?.stop(0)
        System.setProperty("kvitteringer.versionUrl", downUrl)
    }

    /**
     * ReceiptStore (and FileProvider's path cache) keep the paths of the first init for the
     * process; each test has a new files dir.
     */
    fun reloadStore() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ReceiptStore::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
        ReceiptStore.init(app)
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        scenario = ActivityScenario.launch<MainActivity>(Intent(intent).setClass(app, MainActivity::class.java))
            .onActivity { activity = it }
        frames()
        return activity
    }

    fun started(): Intent {
        eventually { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** Plays the camera app: draws [lines] into the file it was handed and answers RESULT_OK. */
    fun camera(vararg lines: String) {
        eventually { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        started() // the same request, also listed among the plain starts
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val out = IntentCompat.getParcelableExtra(request, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(out)!!.use { drawText(*lines).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        frames()
    }

    fun drawText(vararg lines: String): Bitmap {
        val bitmap = Bitmap.createBitmap(1000, 160 + 80 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 100f + 80 * i, paint) }
        return bitmap
    }

    /** Serves [json] as version.json on this machine and points Updates at it. */
    fun serveVersion(json: String) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/version.json") { exchange ->
                fetches++
                val body = json.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("kvitteringer.versionUrl", "http://127.0.0.1:${server!!.address.port}/version.json")
    }

    /** Runs the main looper through a few frames, as the phone's display would. */
    fun frames() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            frames()
            Thread.sleep(20)
        }
    }
}
