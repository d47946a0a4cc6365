/*
 * Robolectric tests of the home list and of the status text each receipt gets. The tests write
 * receipts.json directly or save through ReceiptStore, reload the store and launch the app, then
 * check the listed texts, the search filter and where unreadable data ends up. Dates are offsets
 * from today, so the expected texts hold on any day the tests run.
 */
package com.quabelor.kvitteringer

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptStore
import com.quabelor.kvitteringer.data.nor
import com.quabelor.kvitteringer.ui.Status
import com.quabelor.kvitteringer.ui.Tone
import com.quabelor.kvitteringer.ui.status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.time.LocalDate

class HomeTest : AppTest() {
    private val today = LocalDate.now()

    @Test
    fun launcherStartListsSavedReceiptsSearchesAndOpensOne() {
        // The drill has no returnDays and was bought 100 days ago, so its return window is long
        // past. The TV has 30 days and was bought 25 days ago, which leaves the 5 days that the
        // assertions below expect. Only the TV is counted twice, and it is the only receipt near a
        // deadline.
        File(app.filesDir, "receipts.json").writeText(
            """[{"id":"drill","store":"Clas Ohlson","product":"Drill","purchaseDate":"${today.minusDays(100)}"},
               {"id":"tv","store":"Elkjøp","product":"TV","purchaseDate":"${today.minusDays(25)}","returnDays":30}]"""
        )
        reloadStore()
        launch()
        compose.onAllNodesWithText("Går snart ut").assertCountEquals(1)
        compose.onAllNodesWithText("TV").assertCountEquals(2)
        compose.onAllNodesWithText("Retur: 5 dager igjen").assertCountEquals(2)
        compose.onAllNodesWithText("Drill").assertCountEquals(1)

        // Typing "clas" in the only text field keeps the "Clas Ohlson" receipt even though the
        // case differs, and it hides the Elkjøp one. The Drill has to stay listed, because it is
        // clicked next.
        compose.onNode(hasSetTextAction()).performTextInput("clas")
        compose.onAllNodesWithText("Elkjøp").assertCountEquals(0)
        click("Drill")
        assertEquals(Screen.Detail("drill"), Nav.screen)
    }

    @Test
    fun unreadableFileOrEntryIsKeptAsideAndTheRestListed() {
        // Text that is not valid JSON is copied unchanged to receipts.json.bad when the store
        // reloads.
        File(app.filesDir, "receipts.json").writeText("[{")
        reloadStore()
        assertEquals("[{", File(app.filesDir, "receipts.json.bad").readText())

        val stored = """[{"id":"tv","product":"TV","purchaseDate":"$today"},{"id":"bad","product":"Radio","purchaseDate":"i fjor"}]"""
        File(app.filesDir, "receipts.json").writeText(stored)
        reloadStore()
        launch()
        waitFor("TV")
        // Saving rewrites the store. Afterwards the entry with the unreadable date "i fjor" is not
        // among the receipts, and the whole earlier file, bad entry included, is what
        // receipts.json.bad holds.
        runBlocking { ReceiptStore.save(Receipt(product = "Drill")) }
        assertEquals(setOf("TV", "Drill"), ReceiptStore.receipts.value.map { it.product }.toSet())
        assertEquals(stored, File(app.filesDir, "receipts.json.bad").readText())
    }

    @Test
    fun emptyListSaysHowToStart() {
        launch()
        waitFor("Ingen kvitteringer ennå")
    }

    @Test
    fun statusFollowsTheNearestDeadline() {
        // With no returnDays given, a purchase 30 days ago has its last return day today and one
        // 27 days ago has 3 days left, so the default window is 30 days. Both cases are URGENT.
        assertEquals(Status("Siste returdag i dag!", Tone.URGENT), status(Receipt(purchaseDate = today.minusDays(30))))
        assertEquals(Status("Retur: 3 dager igjen", Tone.URGENT), status(Receipt(purchaseDate = today.minusDays(27))))
        // Bought today, the receipt still has 30 return days, yet the status shows coverage until
        // two years on under reklamasjon, with tone OK.
        assertEquals(
            Status("Dekket til ${nor(today.plusYears(2))} (reklamasjon)", Tone.OK),
            status(Receipt(purchaseDate = today)),
        )
        // Here reklamasjon ends 40 days from today and returnDays = 0 leaves no return window, so
        // the same kind of coverage text becomes URGENT.
        val nearEnd = today.minusYears(2).plusDays(40)
        assertEquals(
            Status("Dekket til ${nor(nearEnd.plusYears(2))} (reklamasjon)", Tone.URGENT),
            status(Receipt(purchaseDate = nearEnd, returnDays = 0)),
        )
        // A 36-month warranty ends after the two-year reklamasjon, so its end date and the label
        // "garanti" are shown.
        assertEquals(
            Status("Dekket til ${nor(today.plusMonths(36))} (garanti)", Tone.OK),
            status(Receipt(purchaseDate = today, warrantyMonths = 36)),
        )
        assertEquals(Status("Ikke lenger dekket", Tone.EXPIRED), status(Receipt(purchaseDate = today.minusYears(3))))
    }
}
