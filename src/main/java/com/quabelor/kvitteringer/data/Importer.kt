package com.quabelor.kvitteringer.data

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.IntentCompat
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import java.util.UUID

/** Gjør bilder, PDF-er og delt tekst om til nye kvitteringsutkast, og leser etiketter. */
object Importer {

    /** En ny, unik fil i kvitteringsmappa som kameraet kan skrive bildet til. */
    fun newPhotoFile(): File = File(ReceiptStore.dir, "${UUID.randomUUID()}.jpg")

    /** Leser kamerabildet; null (og bildet slettes) når ingen tekst kunne leses. */
    suspend fun fromPhoto(context: Context, file: File): Receipt? = withContext(Dispatchers.IO) {
        val text = readPhoto(context, file)
        if (text.isBlank()) null.also { file.delete() } else draft(context, text, file.absolutePath, null)
    }

    /**
     * Kopierer det som ble delt (ett eller flere bilder/PDF-er, og eventuell tekst) inn i appen.
     * Tekstene leses sammen; det første bildet og den første PDF-en beholdes.
     */
    suspend fun fromShare(context: Context, intent: Intent): Receipt? = withContext(Dispatchers.IO) {
        val uris = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        } else {
            listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        }
        val texts = listOfNotNull(intent.getStringExtra(Intent.EXTRA_TEXT)).toMutableList()
        var image: File? = null
        var pdf: File? = null
        for (uri in uris) {
            val type = context.contentResolver.getType(uri) ?: intent.type
            val isPdf = type == "application/pdf" || uri.path.orEmpty().endsWith(".pdf", ignoreCase = true)
            val file = File(ReceiptStore.dir, "${UUID.randomUUID()}.${if (isPdf) "pdf" else "jpg"}")
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                ?: continue
            texts += if (isPdf) readPdf(context, file) else readPhoto(context, file)
            when {
                isPdf && pdf == null -> pdf = file
                !isPdf && image == null -> image = file
                else -> file.delete()
            }
        }
        val text = texts.filter { it.isNotBlank() }.joinToString("\n")
        if (text.isBlank()) {
            listOfNotNull(image, pdf).forEach { it.delete() }
            return@withContext null
        }
        draft(context, text, image?.absolutePath, pdf?.absolutePath)
    }

    /** Leser modell, serienummer og andre koder fra et bilde av typeskiltet. */
    suspend fun readLabel(file: File): LabelInfo = withContext(Dispatchers.IO) {
        val bitmap = BitmapFactory.decodeFile(file.path) ?: error("Kan ikke lese ${file.name}")
        LabelParser.parse(readImage(InputImage.fromBitmap(bitmap, 0)))
    }

    private fun readPhoto(context: Context, file: File): String =
        readImage(InputImage.fromFilePath(context, Uri.fromFile(file)))

    private fun readImage(image: InputImage): String =
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).use { Tasks.await(it.process(image)).text }

    private fun readPdf(context: Context, file: File): String {
        PDFBoxResourceLoader.init(context.applicationContext)
        return PDDocument.load(file).use { PDFTextStripper().getText(it) }
    }

    private fun draft(context: Context, text: String, imagePath: String?, documentPath: String?): Receipt {
        val parsed = ReceiptParser.parse(text)
        return Receipt(
            store = parsed.store,
            product = parsed.product,
            purchaseDate = parsed.date ?: LocalDate.now(),
            price = parsed.price,
            imagePath = imagePath,
            documentPath = documentPath,
            returnDays = Settings(context).defaultReturnDays,
            longLife = Coverage.guessLongLife(parsed.product),
            ocrText = text.trim(),
        )
    }
}
