/*
 * Shows the form for creating or editing one receipt. Every field lives in saveable state keyed on
 * the draft's id, and each recomposition folds those values back into a Receipt copy named
 * current. That same current feeds the live coverage preview from Coverage.protections, and it is
 * what both save buttons pass to ReceiptStore.save before onSaved gets the share flag. A label
 * photo goes through the system camera into a file from Importer.newPhotoFile, then readLabel
 * fills in the model, the serial and a list of other codes. Leaving a new receipt asks first and
 * deletes its files; leaving an existing one just calls onBack.
 */
package com.quabelor.kvitteringer.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quabelor.kvitteringer.Mailer
import com.quabelor.kvitteringer.data.Coverage
import com.quabelor.kvitteringer.data.Importer
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptStore
import com.quabelor.kvitteringer.data.nor
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * isNew decides three things: whether back asks before discarding, whether the long-life switch
 * starts in automatic mode, and whether the missing-fields hint can show.
 */
@Composable
fun EditScreen(
    draft: Receipt,
    isNew: Boolean,
    onBack: () -> Unit,
    onSaved: (Receipt, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Skrivbar utkast-state, nøklet på kvitteringens id.
    var product by rememberSaveable(draft.id) { mutableStateOf(draft.product) }
    var store by rememberSaveable(draft.id) { mutableStateOf(draft.store) }
    // The date is kept as an ISO string because it is saveable. It is only ever written from
    // LocalDate.toString, so every LocalDate.parse(dateIso) below gets valid input.
    var dateIso by rememberSaveable(draft.id) { mutableStateOf(draft.purchaseDate.toString()) }
    var priceText by rememberSaveable(draft.id) {
        // A draft price of 1299.0 shows as "1299", and a null price shows as an empty field, which
        // parses back to null.
        mutableStateOf(draft.price?.let { formatPrice(it) } ?: "")
    }
    var returnDays by rememberSaveable(draft.id) { mutableIntStateOf(draft.returnDays) }
    var warranty by rememberSaveable(draft.id) { mutableIntStateOf(draft.warrantyMonths) }
    var longLife by rememberSaveable(draft.id) { mutableStateOf(draft.longLife) }
    // For a new receipt this starts false, so typing a product name keeps re-guessing longLife.
    // Touching the switch sets it true for good. An existing receipt starts true, so its stored
    // longLife is never overwritten by a guess.
    var longLifeManual by rememberSaveable(draft.id) { mutableStateOf(!isNew) }
    var note by rememberSaveable(draft.id) { mutableStateOf(draft.note) }
    val modelState = rememberSaveable(draft.id) { mutableStateOf(draft.model) }
    var model by modelState
    val serialState = rememberSaveable(draft.id) { mutableStateOf(draft.serial) }
    var serial by serialState
    val labelImagePathState = rememberSaveable(draft.id) { mutableStateOf(draft.labelImagePath) }
    val labelImagePath by labelImagePathState
    // Filen kameraet skriver etikettbildet til mens opptaket pågår.
    var capturedLabelPath by rememberSaveable(draft.id) { mutableStateOf<String?>(null) }
    // labelCodes and readingLabel use plain remember, so they reset on a configuration change
    // while the saved model, serial and label path stay.
    val labelCodesState = remember { mutableStateOf<List<String>>(emptyList()) }
    val labelCodes by labelCodesState
    val readingLabelState = remember { mutableStateOf(false) }
    var readingLabel by readingLabelState

    var showDatePicker by remember { mutableStateOf(false) }

    // Kvitteringen slik utkastet står akkurat nå (med brukerens redigeringer).
    val current = draft.copy(
        store = store.trim(),
        product = product.trim(),
        purchaseDate = LocalDate.parse(dateIso),
        price = priceText.replace(Regex("[\\s\u00a0kr]"), "").replace(',', '.').toDoubleOrNull(),
        returnDays = returnDays,
        warrantyMonths = warranty,
        longLife = longLife,
        model = model.trim(),
        serial = serial.trim(),
        labelImagePath = labelImagePath,
        note = note.trim(),
    )

    // Kamera som tar et bilde direkte av etiketten — brukes til å lese av modell/serienummer.
    val labelCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = capturedLabelPath
        // A null path means no capture was started from this screen, so the result is ignored.
        if (path != null) {
            val file = File(path)
            // Clearing the path first means a later result cannot act on the same file again.
            capturedLabelPath = null
            // A cancelled capture or an empty file is deleted instead of being kept as the label
            // image.
            if (saved && file.length() != 0L) {
                readingLabel = true
                scope.launch {
                    // readLabelCamera sets readingLabel back to false only after the read, which
                    // keeps the camera button disabled meanwhile.
                    readLabelCamera(
                        file, context, labelImagePathState, draft,
                        serialState, modelState, labelCodesState, readingLabelState,
                    )
                }
            } else {
                file.delete()
            }
        }
    }

    var confirmCancel by remember { mutableStateOf(false) }
    // Tilbakeknapp = Avbryt. En ny kvittering ber om bekreftelse først.
    fun requestBack() {
        // An existing receipt leaves at once and unsaved edits are dropped. A new one opens the
        // discard dialog instead.
        if (isNew) confirmCancel = true else onBack()
    }
    // The system back gesture and the ✕ button share requestBack, so both take the same path.
    BackHandler(onBack = ::requestBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isNew) "Ny kvittering" else "Rediger") },
                navigationIcon = { TextButton(onClick = ::requestBack) { Text("✕") } },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The receipt photo is shown only when the draft has one, and tapping it opens it with
            // openFull.
            if (draft.imagePath != null) {
                ReceiptImage(
                    path = draft.imagePath, maxSide = 800,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { openFull(context, draft.imagePath) },
                )
            }
            // This checks the incoming draft, not current, so the hint reflects what the import
            // found and stays visible after the user fills the fields.
            if (isNew && (draft.product.isBlank() || draft.store.isBlank() || draft.price == null)) {
                Text(
                    "Fant ikke alt automatisk – sjekk feltene og fyll inn det som mangler.",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                )
            }

            // Each keystroke in automatic mode replaces longLife with Coverage.guessLongLife of
            // the full text.
            OutlinedTextField(
                value = product,
                onValueChange = {
                    product = it
                    if (!longLifeManual) longLife = Coverage.guessLongLife(it) // slå selv av/på mens man skriver
                },
                label = { Label("Vare") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = true,
            )
            OutlinedTextField(
                value = store, onValueChange = { store = it }, label = { Label("Butikk") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                singleLine = true,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = { showDatePicker = true },
                    modifier = Modifier.weight(1f).height(56.dp),
                ) {
                    // The button text is rebuilt from dateIso, so a date chosen in the picker
                    // shows right away.
                    Text("Kjøpt ${nor(LocalDate.parse(dateIso))}")
                }
                // The raw text is kept as typed; it is only parsed when current is built.
                OutlinedTextField(
                    value = priceText, onValueChange = { priceText = it },
                    label = { Label("Pris (valgfritt)") }, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }

            Label("Returfrist")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The values are days. If the stored returnDays is not one of these, no chip shows
                // as selected until one is tapped.
                returnDayChoices
                    .forEach { (d, label) -> FilterChip(selected = returnDays == d, onClick = { returnDays = d }, label = { Text(label) }) }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Skal vare lenge – 5 års reklamasjon", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Mobil, PC, TV, hvitevarer, møbler, sykkel … Ellers gjelder 2 år.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Any manual toggle stops the automatic guessing from the product field for the
                // rest of this draft.
                Switch(checked = longLife, onCheckedChange = { longLife = it; longLifeManual = true })
            }

            Label("Ekstra garanti fra produsent")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The values are months, so 120 is ten years. A stored value outside this list
                // leaves every chip unselected.
                listOf(0 to "Ingen", 12 to "1 år", 24 to "2 år", 36 to "3 år", 60 to "5 år", 120 to "10 år")
                    .forEach { (m, label) -> FilterChip(selected = warranty == m, onClick = { warranty = m }, label = { Text(label) }) }
            }

            Label("Modell og serienummer")
            Text(
                "Butikken spør ofte etter dette ved reklamasjon. Ta bilde av etiketten/typeskiltet på produktet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The file is made and its path saved before launch, and Mailer.uri turns it into
                // the Uri that TakePicture writes to.
                OutlinedButton(
                    onClick = {
                        val pending = Importer.newPhotoFile()
                        capturedLabelPath = pending.absolutePath
                        labelCamera.launch(Mailer.uri(context, pending))
                    },
                    enabled = !readingLabel,
                    modifier = Modifier.weight(1f),
                ) { Text(if (readingLabel) "Leser etiketten …" else "📷 Les fra etiketten") }
                // The thumbnail appears once labelImagePath is set, and it opens full size on tap.
                labelImagePath?.let { p ->
                    ReceiptImage(
                        path = p, maxSide = 300,
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).clickable { openFull(context, p) },
                    )
                }
            }
            OutlinedTextField(
                value = model, onValueChange = { model = it }, label = { Label("Modell") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
            )
            OutlinedTextField(
                value = serial, onValueChange = { serial = it }, label = { Label("Serienummer") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
            )
            // The chips show only after a label read that returned codes. Tapping one replaces the
            // serial, and the chip whose code equals the current serial is marked selected.
            if (labelCodes.isNotEmpty()) {
                Text(
                    "Andre koder på etiketten – trykk for å bruke som serienummer:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    labelCodes.forEach { code ->
                        FilterChip(selected = serial == code, onClick = { serial = code }, label = { Text(code) })
                    }
                }
            }
            OutlinedTextField(
                value = note, onValueChange = { note = it }, label = { Label("Notat (valgfritt)") },
                modifier = Modifier.fillMaxWidth(),
            )

            // Forhåndsvisning av hva som faktisk beskyttes
            val protections = Coverage.protections(current)
            // Each protection becomes one line, such as a label followed by "til" and its end
            // date, all joined with newlines.
            val summary = protections.joinToString("\n") { "${it.label}: til ${nor(it.until)}" }
            Text(summary, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)

            // Both buttons save the same current snapshot and differ only in the share flag passed
            // on to onSaved.
            Button(
                onClick = { save(scope, current, onSaved, share = true) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text("Lagre og send") }
            OutlinedButton(
                onClick = { save(scope, current, onSaved, share = false) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Lagre kun i appen") }
        }
    }

    // Confirming deletes the receipt photo, the document and the label image, skipping any that
    // are null, before leaving through onBack.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = { Text("Forkaste kvitteringen?") },
            text = {
                Text("Denne kvitteringen er ikke spart. Skal bildet, etiketten og utkastet slettes?")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmCancel = false
                    listOfNotNull(draft.imagePath, draft.documentPath, labelImagePath)
                        .forEach { File(it).delete() }
                    onBack()
                }) { Text("Slett") }
            },
            dismissButton = {
                TextButton(onClick = { confirmCancel = false }) { Text("Fortsett å redigere") }
            },
        )
    }

    // The state is created only while the dialog is open, so each opening starts from the current
    // dateIso.
    if (showDatePicker) {
        // Both directions use UTC midnight, which keeps the chosen day from shifting by a time
        // zone offset.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = LocalDate.parse(dateIso)
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // A null selection leaves the date unchanged, but the dialog still closes.
                        dateIso = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()
                    }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Avbryt") } },
        ) { DatePicker(state = state) }
    }
}

/** The return-day chips, in days; Settings offers the same ones for new drafts. */
val returnDayChoices = listOf(0 to "Ingen", 14 to "14 dager", 30 to "30 dager", 60 to "60 dager", 90 to "90 dager")

@Composable
private fun Label(text: String) = Text(text, style = MaterialTheme.typography.titleSmall)

/**
 * Whole numbers drop the decimals, so 1299.0 gives "1299". Anything else gets two decimals with a
 * comma, so 1299.5 gives "1299,50" whether the default locale writes a dot or a comma.
 */
private fun formatPrice(p: Double): String =
    if (p % 1.0 == 0.0) p.toLong().toString() else "%.2f".format(p).replace('.', ',')

/**
 * The launch runs in the screen's composition scope, and onSaved is called only after
 * ReceiptStore.save returns in that same coroutine.
 */
private fun save(scope: CoroutineScope, receipt: Receipt, onSaved: (Receipt, Boolean) -> Unit, share: Boolean): Job =
    scope.launch {
        ReceiptStore.save(receipt)
        onSaved(receipt, share)
    }
