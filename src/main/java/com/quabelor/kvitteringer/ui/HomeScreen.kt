package com.quabelor.kvitteringer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quabelor.kvitteringer.Updates
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptStore

/** Forsiden: oppdateringsbanner, skanneknapp, søk og kvitteringene (nyeste kjøp først). */
@Composable
fun HomeScreen(onScan: () -> Unit, onOpen: (Receipt) -> Unit, onSettings: () -> Unit) {
    val context = LocalContext.current
    val receipts by ReceiptStore.receipts.collectAsState()
    val update by Updates.available.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    val q = query.trim()
    val shown = receipts.filter { it.product.contains(q, ignoreCase = true) || it.store.contains(q, ignoreCase = true) }
    val urgent = shown.filter { status(it).tone == Tone.URGENT }

    Scaffold(
        topBar = {
            TopAppBar(
                title = HomeLabels.titleLambda,
                actions = { TextButton(onClick = onSettings, content = HomeLabels.settingsButtonLambda) },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            update?.let { u ->
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Ny versjon ${u.versionName} er klar", modifier = Modifier.weight(1f))
                            Button(onClick = { openUrl(context, u.url) }, content = HomeLabels.downloadButtonLambda)
                        }
                    }
                }
            }
            item {
                Button(onClick = onScan, modifier = Modifier.fillMaxWidth().height(72.dp), content = HomeLabels.scanButtonLambda)
            }
            if (receipts.isEmpty()) {
                item(content = HomeLabels.emptyListLambda)
                return@LazyColumn
            }
            item {
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(),
                    placeholder = HomeLabels.emptyHintLambda, singleLine = true,
                )
            }
            if (urgent.isNotEmpty()) {
                item(content = HomeLabels.expiringSectionLambda)
                items(urgent, key = { "urgent-" + it.id }) { ReceiptRow(it, onOpen) }
            }
            item(content = HomeLabels.allSectionLambda)
            items(shown, key = { it.id }) { ReceiptRow(it, onOpen) }
        }
    }
}

@Composable
private fun ReceiptRow(r: Receipt, onOpen: (Receipt) -> Unit) {
    val status = status(r)
    Card(Modifier.fillMaxWidth().clickable { onOpen(r) }) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReceiptImage(r.imagePath, maxSide = 200, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)))
            Column(Modifier.weight(1f)) {
                Text(
                    r.product.ifBlank { r.store }, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (r.product.isNotBlank()) {
                    Text(r.store, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(status.text, color = toneColor(status.tone), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Overskrift over en del av lista. */
@Composable
fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** Vises mens en import leses. */
@Composable
fun WorkingScreen(message: String) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(message, modifier = Modifier.padding(top = 16.dp))
    }
}
