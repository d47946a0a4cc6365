/*
 * Tests of reading receipts and product labels into a draft. Input arrives as a camera photo, as
 * shared PDFs, or through the widget and launcher shortcut, each of which must request the camera.
 * The draft shown on the Edit screen is checked, as are the files kept in ReceiptStore.dir.
 * ReceiptParser and LabelParser are also tested directly on text.
 */
package com.quabelor.kvitteringer

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.quabelor.kvitteringer.data.LabelInfo
import com.quabelor.kvitteringer.data.LabelParser
import com.quabelor.kvitteringer.data.ParsedReceipt
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptParser
import com.quabelor.kvitteringer.data.ReceiptStore
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.time.LocalDate

class ScanTest : AppTest() {
    /**
     * This cast throws if the current screen is not an Edit screen.
     */
    private val draft get() = (Nav.screen as Screen.Edit).draft

    @Test
    fun scanButtonReadsTheReceiptPhotoIntoANewDraft() {
        launch()
        click("Skann kvittering")
        camera("Elkjøp Lørenskog", "Kaffemaskin 2499,00", "Dato 12.03.2026", "Totalt 2499,00")
        waitFor("Ny kvittering")
        // The first photo line is "Elkjøp Lørenskog", yet the store is just "Elkjøp". The price
        // and the date come from the "Totalt" and "Dato" lines.
        assertEquals("Elkjøp", draft.store)
        assertEquals(2499.0, draft.price)
        assertEquals(LocalDate.of(2026, 3, 12), draft.purchaseDate)
        assertTrue(File(draft.imagePath!!).exists())
    }

    /**
     * Writes each given line as real PDF text in Helvetica 14, starting at (72, 700) and moving 20
     * points down per line, so that the app's PDF text extraction has something to read.
     */
    private fun pdf(name: String, vararg lines: String) = File(app.cacheDir, name).also { file ->
        PDFBoxResourceLoader.init(app)
        PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            // The content stream is closed by use before doc.save. Otherwise its text would not be
            // written into the page.
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText()
                cs.setFont(PDType1Font.HELVETICA, 14f)
                cs.newLineAtOffset(72f, 700f)
                lines.forEach { cs.showText(it); cs.newLineAtOffset(0f, -20f) }
                cs.endText()
            }
            doc.save(file)
        }
    }

    @Test
    fun sharedPdfIsKeptAsTheDocumentAndItsTextShown() {
        val pdf = pdf("kvittering.pdf", "Clas Ohlson", "Borhammer 899,00", "Totalt 899,00")
        launch(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)))
        waitFor("Ny kvittering")
        assertEquals("Clas Ohlson", draft.store)
        assertEquals(899.0, draft.price)
        // A PDF gives no image path. Instead the document is copied into the store's directory,
        // and after saving, its text appears on the detail screen.
        assertNull(draft.imagePath)
        assertTrue(draft.documentPath!!.startsWith(ReceiptStore.dir.path))
        click("Lagre kun i appen")
        waitFor("Totalt 899,00")
    }

    @Test
    fun severalSharedFilesAreReadTogetherAndTheFirstPdfKept() {
        // The store name is only in the first PDF and the total only in the second, so the draft
        // having both proves that the texts are read together.
        val streams = arrayListOf(Uri.fromFile(pdf("a.pdf", "Clas Ohlson")), Uri.fromFile(pdf("b.pdf", "Totalt 899,00")))
        launch(Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams))
        waitFor("Ny kvittering")
        assertEquals("Clas Ohlson" to 899.0, draft.store to draft.price)
        // Only one file ends up in the store directory: the copy of the first PDF.
        assertEquals(listOf(File(draft.documentPath!!)), ReceiptStore.dir.listFiles()!!.toList())
    }

    @Test
    fun labelPhotoFillsModelAndSerial() {
        val tv = Receipt(product = "TV", store = "Power")
        runBlocking { ReceiptStore.save(tv) }
        launch()
        click("TV")
        click("Rediger")
        click("Les fra etiketten")
        camera("Model: KX3300", "S/N: 48213377")
        waitFor("48213377")
        waitFor("KX3300")
        save("Lagre kun i appen")
        val saved = ReceiptStore.get(tv.id)!!
        assertEquals("KX3300", saved.model)
        assertEquals("48213377", saved.serial)
        // The label photo is kept as its own file beside the receipt.
        assertTrue(File(saved.labelImagePath!!).exists())
    }

    @Test
    fun widgetAndShortcutOpenTheCamera() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ScanWidget::class.java, R.layout.widget_scan)
        // Clicking the widget's root view is expected to start the app with an intent that then
        // requests ACTION_IMAGE_CAPTURE.
        widgets.getViewFor(id)!!.findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        launch(started())
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // Walks shortcuts.xml until the first intent element, then reads its android:action and
        // android:targetClass to launch exactly what the launcher would.
        val xml = app.resources.getXml(R.xml.shortcuts)
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") break
        }
        val android = "http://schemas.android.com/apk/res/android"
        // Nav.screen outlives the activity, so it is set back to Home before the shortcut launch.
        Nav.screen = Screen.Home
        launch(Intent(xml.getAttributeValue(android, "action")).setClassName(app, xml.getAttributeValue(android, "targetClass")))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun receiptParserFindsStoreProductDateAndTotal() {
        val today = LocalDate.of(2026, 6, 1)
        // "ELKJOP" becomes "Elkjøp" and the org number line is skipped. The product line keeps
        // "Samsung TV 55" without its price. "7 992,00" reads with a space as the thousands
        // separator, and "16.04.26" is taken as 2026.
        assertEquals(
            ParsedReceipt("Elkjøp", "Samsung TV 55", LocalDate.of(2026, 4, 16), 7992.0),
            ReceiptParser.parse("ELKJOP\nOrg.nr 123 456 789\nSamsung TV 55 7 990,00\nPose 2,00\nÅ betale 7 992,00\n16.04.26", today),
        )
        // Header fallback, weak total label, written month.
        assertEquals(
            ParsedReceipt("Bike Shop", "Hjelm", LocalDate.of(2026, 3, 3), 499.0),
            ReceiptParser.parse("BIKE SHOP AS\nHjelm 499,00\nBankAxept 499,00\n3. mars 2026", today),
        )
        // No label: the largest amount; an ISO date first; a future date is skipped.
        assertEquals(
            ParsedReceipt("", "Lampe", LocalDate.of(2026, 5, 2), 350.0),
            ReceiptParser.parse("1234\nLampe 350,00\nPære 49,90\n2026-05-02 01.01.2027", today),
        )
    }

    @Test
    fun labelParserReadsSerialModelAndOtherCodes() {
        // The trailing dot after "AB-123" is dropped. The EAN is kept as another code, while "230V
        // 50HZ" is not.
        assertEquals(
            LabelInfo("AB-123", "WM8000X", listOf("EAN4006381333931")),
            LabelParser.parse("Model No: WM8000X\nS/N: AB-123.\n230V 50HZ\nEAN4006381333931"),
        )
        // The letters-only value after "Serial:" leaves serial empty. Of "12345678 CE IP44", only
        // the digits count as a code.
        assertEquals(LabelInfo("", "", listOf("12345678")), LabelParser.parse("Serial: ABCDEF\n12345678 CE IP44"))
    }
}

/** Without Compose's test rule, the app's effects run on the main thread as on a phone. */
class FailedScanTest : Host() {
    @Test
    fun photoWithoutTextShowsTheToastAndGoesHome() {
        // Launching with this action goes straight to the camera. camera() with no lines stands
        // for a photo in which no text is found.
        launch(Intent("com.quabelor.kvitteringer.SCAN"))
        camera()
        eventually { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Kunne ikke lese kvitteringen", ShadowToast.getTextOfLatestToast())
        assertEquals(Screen.Home, Nav.screen)
    }
}
