/*
 * Builds Norwegian e-mail texts for a receipt and hands them to other apps with the receipt's
 * files attached. sendReceipt and complain each build a subject and body and pass them to compose.
 * share skips the text and goes straight to the system share sheet. All three collect files
 * through attachments, and when there are any, attach turns them into FileProvider content URIs
 * with read grants. compose narrows the send to mail apps, then starts one directly, a chooser of
 * them, or a plain chooser. uri is also used to give the camera a place to write a new photo.
 */
package com.quabelor.kvitteringer

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.quabelor.kvitteringer.data.Coverage
import com.quabelor.kvitteringer.data.Kind
import com.quabelor.kvitteringer.data.Protection
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.nor
import java.io.File
import java.text.NumberFormat
import java.util.Locale

/**
 * E-postutsending. Finner e-postapper via ACTION_SENDTO med mailto: og
 * sender selve meldingen med ACTION_SEND, slik at vedlegg kan følge med.
 */
object Mailer {

    /**
     * Fixed at exactly two decimals, so 199.0 prints as 199,00 and 12.345 is rounded to two
     * places.
     */
    private val nok = NumberFormat.getNumberInstance(Locale.forLanguageTag("nb-NO")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    /**
     * Returns an empty string for null, so callers can splice it in without checking; 1234.5 gives
     * "kr 1 234,50", with the locale's grouping space and decimal comma.
     */
    fun price(p: Double?) = p?.let { "kr ${nok.format(it)}" }.orEmpty()

    /**
     * Blank parts are dropped before joining, so a receipt with no store and product "TV" gives
     * "Kvittering TV" rather than a double space.
     */
    fun subject(r: Receipt): String =
        listOf("Kvittering", r.store, r.product).filter { it.isNotBlank() }.joinToString(" ")

    /** Sender kvitteringa med vedlegget til [to]. */
    fun sendReceipt(context: Context, r: Receipt, to: String) {
        // Optional fields are added only when they have a value, so the body never shows an empty
        // label; every line ends with a newline.
        val body = buildString {
            append("Produkt: ${r.product}").append('\n')
            append("Butikk: ${r.store}").append('\n')
            append("Kjøpt: ${nor(r.purchaseDate)}").append('\n')
            if (r.price != null) append("Pris: ${price(r.price)}").append('\n')
            if (r.model.isNotBlank()) append("Modell: ${r.model}").append('\n')
            if (r.serial.isNotBlank()) append("Serienummer: ${r.serial}").append('\n')
            // One line for each protection that Coverage returns, giving its label and end date.
            Coverage.protections(r).forEach {
                append("${it.label}: til ${nor(it.until)}").append('\n')
            }
            if (r.note.isNotBlank()) append("\n${r.note}").append('\n')
            // The OCR text goes below a separator only when there is no photo path and the text is
            // not blank.
            if (r.imagePath == null && r.ocrText.isNotBlank()) {
                append("\n---\n${r.ocrText}").append('\n')
            }
        }
        // A blank address becomes an empty recipient list, so the mail app opens with an empty To
        // field rather than a blank entry.
        compose(context, to = listOf(to).filter { it.isNotBlank() },
            subject = subject(r), body = body, r)
    }

    /**
     * Reklamasjon etter forbrukerkjøpsloven. Bilde av typeskiltet legges ved
     * hvis det finnes.
     */
    fun complain(context: Context, r: Receipt) {
        // Takes the first protection of kind REKLAMASJON as the deadline; Kotlin's first throws
        // NoSuchElementException when nothing matches, so this relies on Coverage always returning
        // that entry.
        val rekl = Coverage.protections(r).first { it.kind == Kind.REKLAMASJON }
        // The fallback words keep the sentence grammatical when the product or store is blank.
        val vare = r.product.ifBlank { "en vare" }
        val butikk = r.store.ifBlank { "dere" }
        val dato = nor(r.purchaseDate)
        // The leading space is built in, so with no price the sentence ends right after the date.
        val pris = r.price?.let { " for ${price(it)}" }.orEmpty()
        // Model and serial are joined with a comma; if both are blank, that line of the letter is
        // empty.
        val modell = listOfNotNull(
            r.model.takeIf { it.isNotBlank() }?.let { "Modell: $it" },
            r.serial.takeIf { it.isNotBlank() }?.let { "Serienummer: $it" },
        ).joinToString(", ")
        // trimIndent strips the shared indentation. The deadline says five years when longLife is
        // set and two otherwise. The attachment sentence mentions the label photo only when
        // labelImagePath is set.
        val body = """
            Hei,

            Jeg kjøpte $vare hos $butikk den $dato$pris.
            $modell
            Varen har fått følgende feil: [beskriv feilen og når den oppstod]

            Jeg reklamerer med dette på varen i henhold til forbrukerkjøpsloven. Reklamasjonsfristen er ${
                if (r.longLife) "fem" else "to"} år og løper til ${nor(rekl.until)}.
            Jeg ber om at feilen rettes, eventuelt at varen byttes (forbrukerkjøpsloven §§ 29–30).

            Kvittering${if (r.labelImagePath != null) " og bilde av typeskiltet" else ""} er vedlagt.

            Med vennlig hilsen
        """.trimIndent()
        // Tom "til": det er butikkens/selgerens adresse som mangler.
        compose(context, to = emptyList(), subject = "Reklamasjon: ${r.product}", body = body, r)
    }

    /** Deler vedleggene via systemets delingsvelger. */
    fun share(context: Context, r: Receipt) {
        // With nothing to share no chooser opens; the call just returns.
        val files = attachments(r)
        if (files.isEmpty()) return
        // No type or stream is set yet; attach fills in both and may switch the action to
        // SEND_MULTIPLE.
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, subject(r))
        attach(context, send, files)
        context.startActivity(
            Intent.createChooser(send, "Del kvittering"))
    }

    /**
     * Legger ved uriene som EXTRA_STREAM og ClipData med grant-flagg, slik at
     * mottakeren får lesetilgang.
     */
    private fun attach(context: Context, intent: Intent, files: List<File>) {
        // Requires a non-empty list, since files[0] and uris[0] are read below; both callers check
        // for this first.
        val uris = files.map { uri(context, it) }
        intent.type = when {
            files.size > 1 -> "image/*"
            files[0].extension == "pdf" -> "application/pdf"
            else -> "image/jpeg"
        }
        if (uris.size == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            // More than one stream needs SEND_MULTIPLE with an ArrayList extra; a single-stream
            // SEND carries only one URI.
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            // PDF og bilde kan ikke rommes i én mime-type når begge følger med.
            if (files.any { it.extension == "pdf" }) intent.type = "*/*"
        }
        // ClipData holds the same URIs so the read-grant flag covers every one of them, not only
        // the first.
        intent.clipData = ClipData.newRawUri("", uris[0]).also { clip ->
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Shared by sendReceipt and complain: builds one SEND template, then copies it for each mail
     * app found.
     */
    private fun compose(
        context: Context,
        to: List<String>,
        subject: String,
        body: String,
        r: Receipt,
    ) {
        val files = attachments(r)
        val send = Intent(Intent.ACTION_SEND).apply {
            // The type stays text/plain only when there is nothing to attach; attach overwrites it
            // otherwise.
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        if (files.isNotEmpty()) attach(context, send, files)
        val pm = context.packageManager
        // Finn e-postappene via SENDTO mailto: (ei per pakke) og lag ei
        // SEND-intent retta mot kvar av dei.
        val targets = run {
            // Lists activities that handle a mailto: SENDTO, keeps one per package, then asks each
            // package which of its activities accept the real SEND intent.
            pm.queryIntentActivities(
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)
                .map { it.activityInfo }
                .distinctBy { it.packageName }
                .mapNotNull { mailApp ->
                    val handlers = pm.queryIntentActivities(
                        Intent(send).setPackage(mailApp.packageName), 0)
                    // Prefers the activity with the same class that answered mailto:, otherwise a
                    // package's only SEND handler. Several handlers with no match fall back to a
                    // package-only intent. A package with no SEND handler is dropped.
                    val match = handlers.map { it.activityInfo }
                        .firstOrNull { it.name == mailApp.name }
                        ?: handlers.singleOrNull()?.activityInfo
                    when {
                        match != null -> Intent(send).setClassName(
                            match.packageName, match.name)
                        handlers.isNotEmpty() -> Intent(send).setPackage(
                            mailApp.packageName)
                        else -> null
                    }
                }
        }
        // Éi app: start ho direkte. Ingen: vanleg veljar. Fleire: veljar med
        // dei andre som ekstra val.
        val single = targets.singleOrNull()
        // An ActivityNotFoundException from any of the three starts ends in a toast instead of a
        // crash.
        try {
            // With two mail apps A and B, a chooser titled "Send med" opens with A as its target
            // and B added as an extra entry.
            when {
                single != null -> context.startActivity(single)
                targets.isEmpty() -> context.startActivity(Intent.createChooser(
                    send, "Send kvittering"))
                else -> context.startActivity(Intent.createChooser(
                    targets.first(), "Send med")
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targets.drop(1).toTypedArray()))
            }
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "Fant ingen e-postapp", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * documentPath wins over imagePath, so there are at most two files: the main document and the
     * label photo. A path whose file no longer exists is dropped without notice.
     */
    private fun attachments(r: Receipt): List<File> =
        listOfNotNull(r.documentPath ?: r.imagePath, r.labelImagePath)
            .map(::File).filter { it.exists() }

    /**
     * The authority is the package name plus ".files"; getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths.
     */
    fun uri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}
