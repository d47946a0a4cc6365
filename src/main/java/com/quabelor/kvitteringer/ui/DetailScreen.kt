/*
 * Shows one stored receipt, looked up by id in the shared ReceiptStore.receipts flow, so any
 * change or deletion made through the store recomposes the screen. DetailScreen stacks several
 * parts: a coverage banner, the send, share and complaint actions, the filled-in facts, the label
 * and receipt images, a fixed rights box, and the edit and delete buttons. Deleting is gated by a
 * confirmation flag: the dialog calls ReceiptStore.delete in the screen's coroutine scope and then
 * onBack. CoverageBanner uses the Coverage helpers to pick a covered view or an expired view. Fact
 * drops blank values, so only fields that hold text appear.
 */
package com.quabelor.kvitteringer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quabelor.kvitteringer.Mailer
import com.quabelor.kvitteringer.data.Coverage
import com.quabelor.kvitteringer.data.Kind
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptStore
import com.quabelor.kvitteringer.data.nor
import kotlinx.coroutines.launch

@Composable
fun DetailScreen(
    id: String,
    onSend: (Receipt) -> Unit,
    onBack: () -> Unit,
    onEdit: (Receipt) -> Unit,
) {
    // collectAsState recomposes this screen on every emission of the store. find returns null when
    // no receipt has this id, for example right after it was deleted, and that null drives the
    // fallbacks below.
    val receipts by ReceiptStore.receipts.collectAsState()
    val r = receipts.find { it.id == id }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds whether the delete dialog is shown, and is kept across recompositions by remember.
    // Setting it to true makes the dialog at the end of this function appear.
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        r?.let { it.product.ifBlank { it.store } } ?: "",
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { TextButton(onClick = onBack) { Text("Tilbake") } },
            )
        },
    ) { pad ->
        if (r == null) {
            // When r is null, the title above falls back to an empty string and this message
            // replaces the whole body.
            Text("Kvitteringen finnes ikke lenger.", modifier = Modifier.padding(pad).padding(16.dp))
            // Ends only the content lambda, so none of the code below runs with a null receipt.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Rettighets-banneret øverst
            CoverageBanner(r)

            // Handlingene
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onSend(r) }, modifier = Modifier.weight(1f)) {
                    Text("Send kvittering")
                }
                // Disabled when the receipt has no imagePath, since there is no picture to hand to
                // Mailer.share.
                OutlinedButton(
                    onClick = { Mailer.share(ctx, r) },
                    modifier = Modifier.weight(1f),
                    enabled = r.imagePath != null,
                ) { Text("Del bilde") }
            }
            // The complaint button appears only while Coverage.active still lists an entry of kind
            // REKLAMASJON. Once that right has lapsed, the button disappears even if other
            // coverage remains.
            if (Coverage.active(r).any { it.kind == Kind.REKLAMASJON }) {
                OutlinedButton(
                    onClick = { Mailer.complain(ctx, r) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Klage på varen (reklamasjon)") }
            }

            // Rows with blank values are skipped inside Fact, so this block can be shorter than
            // seven rows or empty.
            Facts(r)

            // Etikett-bildet (typeskiltet)
            r.labelImagePath?.let { path ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label thumbnail is loaded with a smaller maxSide (400) than the full
                    // receipt image (1600).
                    ReceiptImage(
                        path = path, maxSide = 400,
                        modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { openFull(ctx, path) },
                    )
                    Text(
                        "Bilde av etiketten / typeskiltet",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Kvitteringsbildet
            if (r.imagePath != null) {
                // The full image is decoded with maxSide 1600 and drawn at most 900dp tall. A tap
                // opens documentPath when one is set, and otherwise the same image file.
                ReceiptImage(
                    path = r.imagePath, maxSide = 1600,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 900.dp).clip(RoundedCornerShape(12.dp))
                        .clickable { openFull(ctx, r.documentPath ?: r.imagePath) },
                )
                Text("Trykk på bildet for å zoome",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else if (r.ocrText.isNotBlank()) {
                // The OCR text is a fallback that appears only when there is no image. If the text
                // is blank as well, neither the image nor the card is shown.
                Card {
                    Text(r.ocrText, modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall)
                }
            }

            // Forbrukerkjøpsloven-boksen
            RightsInfo()

            // Rediger / slett
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onEdit(r) }) { Text("Rediger") }
                // A tap only raises the confirmation flag; nothing is deleted until the dialog's
                // Slett button is pressed.
                TextButton(onClick = { confirmDelete = true }) {
                    Text("Slett kvittering", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and checks r again, because r can become null while the
    // flag is still set. The confirm action clears the flag first and then launches a coroutine in
    // which onBack runs after ReceiptStore.delete. If the product is blank, the message says
    // "kjøpet" instead.
    if (confirmDelete && r != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Slette kvitteringen?") },
            text = {
                Text(
                    "Bildet og alle opplysninger om ${r.product.ifBlank { "kjøpet" }} slettes fra telefonen.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { ReceiptStore.delete(r); onBack() }
                }) { Text("Slett", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Avbryt") }
            },
        )
    }
}

/** Det store banneret: dekket eller ikke — og i så fall av hva, til når. */
@Composable
private fun CoverageBanner(r: Receipt) {
    // A null best means nothing is active. That choice sets both the card colour (primaryContainer
    // against errorContainer) and which branch of text is shown.
    val best = Coverage.best(r)
    val active = Coverage.active(r)
    val bg = if (best != null) MaterialTheme.colorScheme.primaryContainer
             else MaterialTheme.colorScheme.errorContainer
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = bg),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (best != null) {
                Text("✅ Fortsatt dekket", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall)
                // The headline names the kind of the best entry: WARRANTY reads "garanti", and
                // every other kind reads "reklamasjonsrett".
                Text(
                    "Dette er fortsatt under ${if (best.kind == Kind.WARRANTY) "garanti" else "reklamasjonsrett"} til ${nor(best.until)} – her er kvitteringen.",
                )
                // Lists every active entry, not just the best one, each with its own
                // Coverage.daysLeft count.
                active.forEach {
                    val left = Coverage.daysLeft(it)
                    Text("• ${it.label}: til ${nor(it.until)} ($left dager igjen)",
                        style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Ingen aktiv dekning: vis når reklamasjonsretten gikk ut
                val expired = Coverage.protections(r).first { it.kind == Kind.REKLAMASJON }
                // The expired date comes from the first REKLAMASJON entry of Coverage.protections.
                // first throws NoSuchElementException when there is no such entry, so this branch
                // depends on protections always including one.
                Text("Ikke lenger dekket", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall)
                Text("Reklamasjonsretten gikk ut ${nor(expired.until)}. Sjekk om produsenten har lengre garanti eller om butikken strekker seg likevel.")
            }
        }
    }
}

@Composable
private fun Facts(r: Receipt) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The date and the price are formatted by nor and Mailer.price before Fact's blank check.
        // Their rows therefore show whenever the formatted string is not blank, whatever the raw
        // value was.
        Fact("Produkt", r.product); Fact("Butikk", r.store); Fact("Kjøpt", nor(r.purchaseDate))
        Fact("Pris", Mailer.price(r.price)); Fact("Modell", r.model); Fact("Serienr.", r.serial)
        Fact("Notat", r.note)
    }
}

@Composable
private fun Fact(label: String, value: String) {
    // An empty or whitespace-only value renders nothing, so missing model, serial or note fields
    // leave no empty row behind.
    if (value.isBlank()) return
    Row(verticalAlignment = Alignment.Top) {
        // The weights 0.3 and 0.7 split the row into 30 percent for the label and 70 percent for
        // the value, so long values wrap inside their own column.
        Text(label, modifier = Modifier.weight(0.3f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, modifier = Modifier.weight(0.7f))
    }
}

@Composable
private fun RightsInfo() {
    // Fixed explanatory text that is the same for every receipt; it reads no receipt data and has
    // no state.
    Card(colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Reklamasjonsretten (forbrukerkjøpsloven § 27) løper 2 år etter levering – men 5 år for ting som er ment å vare vesentlig lenger. Går den ut tidlig, har de fleste også 3 års produsentgaranti.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "Kvitteringen er ikke selve bevisbyrden – kjøperen må bevise at kjøpet skjedde. Den gode nyheten: ved kjøp fra almindelig næringsdrivende er rettsstillingen svak, og loven snur bevisbyrden mot dere ved feil som viser seg senere i bruksperioden.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "Kvittering uten originalemballasje, brukermanual og ladekabel er vanlig pga. flyttinger og er ingen hindring.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
