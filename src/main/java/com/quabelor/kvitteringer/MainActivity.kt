/*
 * Runs the app as a single activity whose Compose UI draws the screen held in Nav.screen and moves
 * between screens by assigning it. Intents reach the UI through the incoming flow, set in onCreate
 * on a fresh start and in onNewIntent later; ReceiptApp reads and clears each one in an effect.
 * Imports from a share or from the camera pass through importWith, which shows a working screen
 * and then opens the editor or goes back home. The camera path has three steps: scan stores the
 * target file in Nav.pendingPhoto, the launcher takes the picture, and its callback imports or
 * deletes that file. Sending goes through send, which opens AskEmailDialog while no address is
 * stored.
 */
package com.quabelor.kvitteringer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.quabelor.kvitteringer.data.Importer
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptStore
import com.quabelor.kvitteringer.data.Settings
import com.quabelor.kvitteringer.ui.DetailScreen
import com.quabelor.kvitteringer.ui.EditScreen
import com.quabelor.kvitteringer.ui.HomeScreen
import com.quabelor.kvitteringer.ui.SettingsScreen
import com.quabelor.kvitteringer.ui.WorkingScreen
import com.quabelor.kvitteringer.ui.theme.RawTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Entry point. Handles:
 *  - plain launcher open         -> optionally open the camera straight away
 *  - ACTION_SEND/SEND_MULTIPLE   -> share photo/PDF to the app from another app
 *  - scan action                 -> open the camera
 *  - notification tap            -> jump to a specific receipt's detail view
 * Then renders the screen the app is currently on.
 */
class MainActivity : ComponentActivity() {

    /** Intentet som startet appen (deling/filåpning), og senere nye intenter. */
    private val incoming = MutableStateFlow<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReceiptStore.init(this)
        // Bare ved kald start, ikke ved gjenopprettelse.
        if (savedInstanceState == null) incoming.value = intent
        enableEdgeToEdge()
        // The same flow object goes into the composition, so intents set later by onNewIntent
        // reach the UI without recreating the activity.
        setContent { RawTheme { ReceiptApp(incoming) } }
    }

    // Aktiviteten er allerede åpen; nye intenter sendes videre til UI-et.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, and pushing it into incoming
        // restarts the LaunchedEffect keyed on it.
        setIntent(intent)
        incoming.value = intent
    }
}

@Composable
private fun ReceiptApp(incomingIntent: MutableStateFlow<Intent?>) {
    val context = LocalContext.current
    // Remembered per context, so the same Settings instance survives recomposition.
    val settings = remember(context) { Settings(context) }
    val scope = rememberCoroutineScope()
    // Collected as Compose state; each new value restarts the effect keyed on it below.
    val pendingIntent by incomingIntent.collectAsState()

    // Camera capture result -> import the photo we just took.
    val cameraLaunch = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val path = Nav.pendingPhoto
        // The path comes from Nav because the launcher callback only receives a success flag; a
        // null path means no capture is pending, and the result is ignored.
        if (path != null) {
            // Cleared before the import so a later camera result cannot pick up the same file
            // again.
            Nav.pendingPhoto = null
            val file = java.io.File(path)
            // Imports only when the camera reported success and the file has content; otherwise
            // the prepared file is deleted.
            if (ok && file.length() > 0) {
                importWith(scope, context, "Leser kvitteringen …") {
                    Importer.fromPhoto(context, file)
                }
            } else {
                file.delete()
            }
        }
    }

    // Notification permission (Android 13+) so reminders can show.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The receipt waiting for the user's e-mail address; while it is non-null, the dialog at the
    // bottom is shown.
    var askEmailFor by remember { mutableStateOf<Receipt?>(null) }

    // Ask for notification permission once on launch (Android 13+).
    LaunchedEffect(Unit) {
        // The runtime notification permission only exists from API 33, so older versions skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Check for updates once on launch.
    LaunchedEffect(Unit) { Updates.check(context) }

    // React to an incoming share / notification intent.
    LaunchedEffect(pendingIntent) {
        // Null is the consumed state, so the effect does nothing.
        val intent = pendingIntent ?: return@LaunchedEffect
        // Setting null marks the intent as handled; the effect then runs again with null and
        // returns at once.
        incomingIntent.value = null // consume
        // Checks run in order. A receiptId extra wins whatever the action. The launch-time camera
        // fires only for ACTION_MAIN, with the setting on and the user on Home.
        when {
            intent.getStringExtra("receiptId") != null -> {
                Nav.screen = Screen.Detail(intent.getStringExtra("receiptId")!!)
            }
            // Both single and multiple shares go to Importer.fromShare, which receives the whole
            // intent.
            intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE -> {
                importWith(scope, context, "Leser kvitteringen …") { Importer.fromShare(context, intent) }
            }
            intent.action == "com.quabelor.kvitteringer.SCAN" -> scan(cameraLaunch, context)
            intent.action == Intent.ACTION_MAIN && settings.cameraOnLaunch && Nav.screen == Screen.Home -> {
                scan(cameraLaunch, context)
            }
        }
    }

    // Disabled on Home, so back there falls through to the activity's default handling.
    BackHandler(enabled = Nav.screen != Screen.Home) {
        // From the editor, back goes to Home for a new receipt and to its detail page for an
        // existing one, the same as the editor's own onBack.
        Nav.screen = when (val s = Nav.screen) {
            is Screen.Edit -> if (s.isNew) Screen.Home else Screen.Detail(s.draft.id)
            else -> Screen.Home
        }
    }

    // Nav.screen is snapshot state, so assigning it anywhere recomposes this when and swaps the
    // screen.
    when (val s = Nav.screen) {
        Screen.Home -> HomeScreen(
            onScan = { scan(cameraLaunch, context) },
            onOpen = { Nav.screen = Screen.Detail(it.id) },
            onSettings = { Nav.screen = Screen.Settings },
        )
        Screen.Settings -> SettingsScreen(settings) { Nav.screen = Screen.Home }
        is Screen.Working -> WorkingScreen(s.message)
        is Screen.Edit -> EditScreen(
            draft = s.draft,
            isNew = s.isNew,
            onBack = {
                Nav.screen = if (s.isNew) Screen.Home else Screen.Detail(s.draft.id)
            },
            onSaved = { saved, alsoSend ->
                // Re-check reminders now that the receipt is saved.
                Reminders.checkNow(context)
                Nav.screen = Screen.Detail(saved.id)
                if (alsoSend) send(settings, context, { askEmailFor = it }, saved)
            },
        )
        is Screen.Detail -> DetailScreen(
            id = s.id,
            onSend = { send(settings, context, { askEmailFor = it }, it) },
            onBack = { Nav.screen = Screen.Home },
            onEdit = { Nav.screen = Screen.Edit(it, isNew = false) },
        )
        // These two screens draw nothing here.
        Screen.Claims, Screen.Unlock -> Unit
    }

    // Ask for the user's email the first time they try to send while it
    // isn't set up yet.
    askEmailFor?.let { pending ->
        AskEmailDialog(
            onDone = { entered ->
                askEmailFor = null
                if (entered.isNotBlank()) settings.email = entered
                Mailer.sendReceipt(context, pending, entered)
            },
            onDismiss = { askEmailFor = null },
        )
    }
}

/**
 * Runs an import while showing a working screen, then opens the editor on the
 * result, or shows an error and goes back home if the import failed.
 */
private fun importWith(
    scope: CoroutineScope,
    context: Context,
    message: String,
    imports: suspend () -> Receipt?,
) {
    // The working screen is set before the coroutine starts, so it appears at once.
    Nav.screen = Screen.Working(message)
    scope.launch {
        // runCatching turns a thrown exception into a failure, which is logged and then handled
        // the same as a null result.
        val result = runCatching { imports() }
        result.exceptionOrNull()?.let { Log.e("Kvitteringer", "Import failed", it) }
        val receipt = result.getOrNull()
        // A photo that yields a receipt opens Edit with isNew true; a null result or an exception
        // gives a toast and returns to Home.
        if (receipt != null) {
            Nav.screen = Screen.Edit(receipt, isNew = true)
        } else {
            Toast.makeText(context, "Kunne ikke lese kvitteringen", Toast.LENGTH_LONG).show()
            Nav.screen = Screen.Home
        }
    }
}

private fun send(settings: Settings, context: Context, askEmail: (Receipt) -> Unit, receipt: Receipt) {
    // With no stored address, askEmail opens the dialog instead of sending.
    if (settings.email.isBlank()) {
        askEmail(receipt)
    } else {
        Mailer.sendReceipt(context, receipt, settings.email)
    }
}

private fun scan(launcher: ManagedActivityResultLauncher<Uri, Boolean>, context: Context) {
    // The path is stored in Nav before launching, because the camera callback only gets a Boolean
    // and reads the path back from there.
    val file = Importer.newPhotoFile()
    Nav.pendingPhoto = file.absolutePath
    // The camera writes through a content URI from Mailer.uri, not a raw file path.
    launcher.launch(Mailer.uri(context, file))
}

@Composable
private fun AskEmailDialog(onDone: (String) -> Unit, onDismiss: () -> Unit) {
    var email by remember { mutableStateOf("") }
    // Recomputed on every keystroke; the confirm button stays disabled until the trimmed text
    // matches Patterns.EMAIL_ADDRESS.
    val valid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // Cancel calls onDone with an empty string rather than onDismiss, so settings stay unchanged
    // and sendReceipt still runs with an empty recipient list.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Skriv inn e-posten din") },
        text = {
            Column {
                Text("Skriv inn e-postadressen din. Du kan endre den senere under Innstillinger.")
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.padding(top = 12.dp),
                    placeholder = { Text("fornavn.etternavn@firma.example") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
            }
        },
        confirmButton = { TextButton({ onDone(email.trim()) }, enabled = valid) { Text("Lagre og send") } },
        dismissButton = { TextButton({ onDone("") }) { Text("Avbryt") } },
    )
}
