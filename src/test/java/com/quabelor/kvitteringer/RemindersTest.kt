/*
 * Tests of return, reklamasjon and warranty reminders. Reminders.schedule sets one daily repeating
 * alarm. Firing the alarm, or saving a receipt, posts a notification for each due reminder and
 * records its keys in the receipt's notified set, so a later check does not post it again.
 * Coverage.dueReminders is also checked directly against a fixed date.
 */
package com.quabelor.kvitteringer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.quabelor.kvitteringer.data.Coverage
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.ReceiptStore
import com.quabelor.kvitteringer.data.nor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class RemindersTest : AppTest() {
    private val today = LocalDate.now()
    /**
     * This is a getter, so each read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun dailyAlarmPostsADueReminderOnceAndItsTapOpensTheReceipt() {
        // Bought 25 days ago with the default 30-day window, the bike has 5 days left, which is
        // inside the 7-day threshold.
        runBlocking { ReceiptStore.save(Receipt(id = "r", product = "Sykkel", purchaseDate = today.minusDays(25))) }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        Reminders.schedule(app)
        val daily = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval)

        // Sending the alarm's PendingIntent runs the check. The wait ends once the receipt's
        // notified keys have been stored.
        daily.operation!!.send()
        eventually { ReceiptStore.get("r")!!.notified.isNotEmpty() }
        assertEquals(listOf("Returfrist: Sykkel"), notifications.map { it.title() })
        // A second check posts nothing, because the receipt's keys are already in notified.
        runBlocking { Reminders.checkNow(app).join() }
        assertEquals(1, notifications.size)

        // Launching with the notification's tap intent opens that receipt's detail screen.
        launch(shadowOf(notifications[0].contentIntent).savedIntent)
        assertEquals(Screen.Detail("r"), Nav.screen)
    }

    @Test
    fun savingADueReceiptPostsItsReminder() {
        // The date is 29 days back, so the return deadline is tomorrow. Both RETURN-7 and RETURN-2
        // are due at once.
        val text = "Power\nVarmepumpe 100,00\nDato ${nor(today.minusDays(29))}"
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
        waitFor("Ny kvittering")
        save("Lagre kun i appen")
        eventually { notifications.isNotEmpty() }
        // Exactly one notification is posted, because dueReminders returns a single reminder
        // carrying both keys.
        assertEquals("Returfrist: Varmepumpe", notifications.single().title())
    }

    @Test
    fun dueRemindersFollowTheThresholds() {
        // A fixed date keeps the thresholds independent of the day the test runs.
        val day = LocalDate.of(2026, 6, 1)
        fun bought(daysAgo: Long) = Receipt(product = "TV", purchaseDate = day.minusDays(daysAgo))
        fun keys(r: Receipt) = Coverage.dueReminders(r, day).map { it.keys }
        assertEquals(emptyList<Set<String>>(), keys(bought(20)))
        assertEquals(listOf(setOf("RETURN-7")), keys(bought(25)))
        // With 1 day left, both thresholds have been passed, and they are reported together in one
        // reminder.
        assertEquals(listOf(setOf("RETURN-7", "RETURN-2")), keys(bought(29)))
        assertEquals(emptyList<Set<String>>(), keys(bought(29).copy(notified = setOf("RETURN-7", "RETURN-2"))))
        assertEquals(
            "Returfrist går ut i dag. Vil du beholde den? Ellers lever den tilbake.",
            Coverage.dueReminders(bought(30), day).single().text,
        )
        assertEquals(emptyList<Set<String>>(), keys(bought(31)))
        // Bought two years minus 10 days ago, with the return window switched off: reklamasjon
        // ends in 10 days, so both of its thresholds, 60 and 14, are due. The title uses the store
        // name.
        val rekl = Receipt(purchaseDate = day.minusYears(2).plusDays(10), returnDays = 0, store = "Power")
        assertEquals(listOf(setOf("REKLAMASJON-60", "REKLAMASJON-14")), keys(rekl))
        assertEquals("Reklamasjonsrett: Power", Coverage.dueReminders(rekl, day).single().title)
        // The warranty ends in 50 days. With neither product nor store set, the title reads
        // "Garanti: Kjøp".
        val warranty = Receipt(purchaseDate = day.minusMonths(36).plusDays(50), returnDays = 0, warrantyMonths = 36)
        assertEquals(listOf("Garanti: Kjøp"), Coverage.dueReminders(warranty, day).map { it.title })
    }
}
