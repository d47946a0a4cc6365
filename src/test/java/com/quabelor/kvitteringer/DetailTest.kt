package com.quabelor.kvitteringer

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import com.quabelor.kvitteringer.data.Coverage
import com.quabelor.kvitteringer.data.Kind
import com.quabelor.kvitteringer.data.Protection
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptStore
import com.quabelor.kvitteringer.data.Settings
import com.quabelor.kvitteringer.data.nor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

class DetailTest : AppTest() {
    private val today = LocalDate.now()

    private fun photo(name: String, vararg lines: String) = File(ReceiptStore.dir, name).apply {
        outputStream().use { drawText(*lines).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.path

    private fun saved(r: Receipt): Receipt {
        runBlocking { ReceiptStore.save(r) }
        launch()
        click(r.product)
        return r
    }

    /** The SEND intent inside the chooser that the app started. */
    private fun sent(): Intent = IntentCompat.getParcelableExtra(started(), Intent.EXTRA_INTENT, Intent::class.java)!!

    private fun field(label: String) = compose.onNodeWithText(label)

    @Test
    fun newDraftIsEditedSavedAndEditedAgain() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Power\nTotalt 100,00"))
        waitFor("Ny kvittering")
        field("Vare").performTextReplacement("Vaskemaskin")
        compose.onNode(isToggleable()).assertIsOn()
        field("Butikk").performTextReplacement("Elkjøp")
        click("Kjøpt")
        val first = today.withDayOfMonth(1)
        click("${first.month.getDisplayName(TextStyle.FULL, Locale.US)} 1, ${first.year}")
        compose.onNodeWithText("OK").performClick()
        click("90 dager")
        click("3 år")
        save("Lagre kun i appen")
        waitFor("Garanti: til ${nor(first.plusMonths(36))}")
        val r = ReceiptStore.receipts.value.single()
        assertEquals(listOf("Vaskemaskin", "Elkjøp", first, 100.0, 90, 36, true),
            listOf(r.product, r.store, r.purchaseDate, r.price, r.returnDays, r.warrantyMonths, r.longLife))

        click("Rediger")
        field("Vare").performTextReplacement("Tørketrommel")
        save("Lagre kun i appen")
        assertEquals(listOf("Tørketrommel"), ReceiptStore.receipts.value.map { it.product })
    }

    @Test
    fun leavingANewDraftAsksAndDeletesItsFiles() {
        val shared = File(app.cacheDir, "kvittering.jpg")
        shared.outputStream().use { drawText("Power", "Totalt 100,00").compress(Bitmap.CompressFormat.JPEG, 90, it) }
        launch(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        waitFor("Ny kvittering")
        val image = File((Nav.screen as Screen.Edit).draft.imagePath!!)
        assertTrue(image.exists())
        click("✕")
        waitFor("Forkaste kvitteringen?")
        compose.onNodeWithText("Slett").performClick()
        assertFalse(image.exists())
        assertEquals(Screen.Home, Nav.screen)
    }

    @Test
    fun detailShowsCoverageAndOpensImageAndDocumentFullSize() {
        val pdf = File(ReceiptStore.dir, "k.pdf").apply { writeText("%PDF") }
        saved(Receipt(product = "TV", store = "Elkjøp", purchaseDate = today, serial = "SN123",
            imagePath = photo("k.jpg", "Kvittering"), documentPath = pdf.path, labelImagePath = photo("l.jpg", "S/N")))
        waitFor("Fortsatt dekket")
        waitFor("Reklamasjonsrett (2 år): til ${nor(today.plusYears(2))}")
        waitFor("(forbrukerkjøpsloven § 27) løper 2 år etter levering")
        waitFor("SN123")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Kvittering").fetchSemanticsNodes().size == 2 }
        val images = compose.onAllNodesWithContentDescription("Kvittering")
        images[1].performClick()
        val document = started()
        assertEquals(Intent.ACTION_VIEW, document.action)
        assertEquals("application/pdf", document.type)
        assertTrue(document.data.toString().startsWith("content://com.quabelor.kvitteringer.files/"))
        assertTrue(document.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        images[0].performClick()
        assertEquals("image/jpeg", started().type)
    }

    @Test
    fun sendShareAndComplaintComposeMailsWithTheReceipt() {
        Settings(app).email = "meg@firma.example"
        val r = saved(Receipt(product = "TV", store = "Elkjøp", purchaseDate = today, price = 4990.0, imagePath = photo("k.jpg", "TV")))
        click("Send kvittering")
        val mail = sent()
        assertArrayEquals(arrayOf("meg@firma.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Kvittering Elkjøp TV", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(Mailer.uri(app, File(r.imagePath!!)), IntentCompat.getParcelableExtra(mail, Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        click("Del bilde")
        assertEquals(Mailer.uri(app, File(r.imagePath!!)), IntentCompat.getParcelableExtra(sent(), Intent.EXTRA_STREAM, Uri::class.java))

        click("Klage på varen")
        val letter = sent().getStringExtra(Intent.EXTRA_TEXT)!!
        for (part in listOf("TV", "Elkjøp", nor(today), Mailer.price(4990.0), "løper til ${nor(today.plusYears(2))}")) {
            assertTrue(part, letter.contains(part))
        }

        click("Rediger")
        save("Lagre og send")
        assertArrayEquals(arrayOf("meg@firma.example"), sent().getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    // A text field in a dialog never goes idle under Robolectric with a set screen width and height.
    @Config(qualifiers = "normal")
    @Test
    fun sendWithoutAddressAsksForAValidOne() {
        saved(Receipt(product = "TV", store = "Elkjøp"))
        click("Send kvittering")
        waitFor("Skriv inn e-posten din")
        fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
        type("ikke en adresse")
        compose.onNodeWithText("Lagre og send").assertIsNotEnabled()
        type("meg@firma.example")
        compose.onNodeWithText("Lagre og send").assertIsEnabled().performClick()
        assertEquals("meg@firma.example", Settings(app).email)
        assertArrayEquals(arrayOf("meg@firma.example"), sent().getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun deleteRemovesTheEntryAndItsFiles() {
        val image = photo("k.jpg", "TV")
        saved(Receipt(product = "TV", imagePath = image))
        click("Slett kvittering")
        compose.onNodeWithText("Slett").performClick()
        compose.waitUntil(10_000) { Nav.screen == Screen.Home }
        assertEquals(emptyList<Receipt>(), ReceiptStore.receipts.value)
        assertFalse(File(image).exists())
    }

    @Test
    fun coverageCountsReturnReklamasjonAndWarranty() {
        val leap = LocalDate.of(2024, 2, 29)
        assertEquals(
            listOf(Protection(Kind.RETURN, "Returfrist", LocalDate.of(2024, 3, 30)),
                Protection(Kind.REKLAMASJON, "Reklamasjonsrett (2 år)", LocalDate.of(2026, 2, 28))),
            Coverage.protections(Receipt(purchaseDate = leap)),
        )
        val long = Receipt(purchaseDate = leap, returnDays = 0, longLife = true, warrantyMonths = 12)
        assertEquals(
            listOf(Protection(Kind.REKLAMASJON, "Reklamasjonsrett (5 år)", LocalDate.of(2029, 2, 28)),
                Protection(Kind.WARRANTY, "Garanti", LocalDate.of(2025, 2, 28))),
            Coverage.protections(long),
        )
        assertEquals(listOf(Kind.REKLAMASJON), Coverage.active(long, LocalDate.of(2025, 3, 1)).map { it.kind })
        assertEquals(Kind.REKLAMASJON, Coverage.best(Receipt(purchaseDate = leap), LocalDate.of(2024, 3, 10))!!.kind)
        assertNull(Coverage.best(Receipt(purchaseDate = leap), LocalDate.of(2026, 3, 1)))
        assertEquals(listOf(true, false, true), listOf("Samsung TV 55", "Tvilling", "Kjøleskap").map(Coverage::guessLongLife))
    }

    @Test
    fun mailerFormatsPriceAndSubject() {
        assertEquals("kr 1 234,50", Mailer.price(1234.5).replace('\u00A0', ' ').replace('\u202F', ' '))
        assertEquals("", Mailer.price(null))
        assertEquals("Kvittering TV", Mailer.subject(Receipt(product = "TV")))
    }

    @Test
    fun storeReplacesByIdDeletesFilesAndReadsEveryFieldBack() {
        val image = File(photo("k.jpg", "TV"))
        val full = Receipt(store = "Elkjøp", product = "TV", purchaseDate = LocalDate.of(2025, 1, 2), price = 10.5,
            imagePath = image.path, documentPath = "/d.pdf", returnDays = 14, warrantyMonths = 24, longLife = true,
            model = "M1", serial = "S1", labelImagePath = "/l.jpg", note = "n", ocrText = "o", notified = setOf("RETURN-7"))
        runBlocking {
            ReceiptStore.save(full.copy(product = "Radio"))
            ReceiptStore.save(full)
        }
        reloadStore()
        assertEquals(listOf(full), ReceiptStore.receipts.value)
        runBlocking { ReceiptStore.delete(full) }
        assertEquals(emptyList<Receipt>(), ReceiptStore.receipts.value)
        assertFalse(image.exists())
    }
}
