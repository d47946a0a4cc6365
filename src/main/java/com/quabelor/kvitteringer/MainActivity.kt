package com.quabelor.kvitteringer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.quabelor.kvitteringer.data.ReceiptStore
import com.quabelor.kvitteringer.ui.theme.RawTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /** Intentet som startet appen (deling/filåpning), og senere nye intenter. */
    private val incoming = MutableStateFlow<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReceiptStore.init(this)
        // Bare ved kald start, ikke ved gjenopprettelse.
        if (savedInstanceState == null) incoming.value = intent
        enableEdgeToEdge()
        setContent { RawTheme { ReceiptApp(incoming) } }
    }

    // Aktiviteten er allerede åpen; nye intenter sendes videre til UI-et.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning the newest intent, which Android does not do by itself.
        setIntent(intent)
        // StateFlow keeps only the latest value, so an unhandled intent is replaced by a newer
        // one.
        incoming.value = intent
    }
}
