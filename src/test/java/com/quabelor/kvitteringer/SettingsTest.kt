/*
 * Tests of the settings screen and the update check. Settings changed in one activity must hold
 * after it closes, in the draft's return days and in the mail intent's address. The update check
 * reads a version document from a test server, shows a banner when versionCode is above the app's
 * own, and caches the answer so that only one fetch is made per day unless forced.
 */
package com.quabelor.kvitteringer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    /**
     * versionCode 2 counts as newer, and a versionCode of 1 shows no banner.
     */
    private val newer = """{"versionCode":2,"versionName":"2.0","url":"https://apps.example/apps/k.apk"}"""

    @Test
    fun eachSettingTakesEffectWhereItIsUsed() {
        launch()
        click("Innstillinger")
        compose.onNodeWithText("Send kvitteringer til").performTextReplacement("ny@firma.example")
        // The screen has a single toggleable node, and this clicks it.
        compose.onNode(isToggleable()).performClick()
        click("60 dager")
        click("‹ Tilbake")
        // Closing the scenario and launching again checks that the changed settings are kept, not
        // just held by the open screen.
        scenario.close()

        launch()
        camera("Power", "Varmepumpe 100,00", "Totalt 100,00")
        waitFor("Ny kvittering")
        assertEquals(60, (Nav.screen as Screen.Edit).draft.returnDays)
        save("Lagre og send")
        // "Lagre og send" starts an intent that wraps the mail intent in EXTRA_INTENT, and that
        // mail is addressed to the new recipient.
        val mail = IntentCompat.getParcelableExtra(started(), Intent.EXTRA_INTENT, Intent::class.java)!!
        assertArrayEquals(arrayOf("ny@firma.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun checkNowShowsTheNewerVersionOrThatTheCheckFailedAndContactLinksOpen() {
        serveVersion(newer)
        launch()
        click("Innstillinger")
        click("Se etter oppdateringer nå")
        waitFor("Ny versjon 2.0 er klar")
        // With the server gone, a forced check shows the failure text instead of the earlier
        // answer.
        stopServer()
        click("Se etter oppdateringer nå")
        waitFor("Kunne ikke se etter oppdateringer")
        click("kontakt@firma.example")
        assertEquals(Uri.parse("mailto:kontakt@firma.example"), started().data)
        click("www.firma.example")
        assertEquals(Uri.parse("https://www.firma.example"), started().data)
    }

    @Test
    fun newerVersionAtStartShowsTheBannerAndLastNedOpensIt() {
        serveVersion(newer)
        launch()
        waitFor("Ny versjon 2.0 er klar")
        click("Last ned")
        assertEquals(Uri.parse("https://apps.example/apps/k.apk"), started().data)
    }

    @Test
    fun equalVersionShowsNoBanner() {
        serveVersion("""{"versionCode":1,"versionName":"1.0"}""")
        launch()
        // The wait lasts until the check at start has stored lastCheck. Without it, the absence of
        // "Last ned" could be asserted before the check had answered.
        compose.waitUntil(10_000) { app.getSharedPreferences("updates", 0).getLong("lastCheck", 0) > 0 }
        compose.waitForIdle()
        compose.onAllNodesWithText("Last ned").assertCountEquals(0)
    }

    @Test
    fun failedCheckKeepsTheCachedAnswerAndOneCheckADayFetches() = runBlocking {
        serveVersion(newer)
        assertEquals(2, Updates.check(app)!!.versionCode)
        assertEquals(2, Updates.check(app)!!.versionCode)
        // The second check is answered from the cache without a fetch.
        assertEquals(1, fetches)
        stopServer()
        // A forced check that fails still returns the cached version 2, and lastCheckFailed is
        // set.
        assertEquals(2, Updates.check(app, force = true)!!.versionCode)
        assertTrue(Updates.lastCheckFailed)
    }
}
