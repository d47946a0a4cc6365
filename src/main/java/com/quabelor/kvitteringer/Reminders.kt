package com.quabelor.kvitteringer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quabelor.kvitteringer.data.Coverage
import com.quabelor.kvitteringer.data.ReceiptStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** Varsler om frister: en daglig sjekk, og en etter hver lagring. */
object Reminders {
    private const val CHANNEL = "frister"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Keeps two checks from posting and marking the same reminder at once.
    private val lock = Mutex()

    /** Daglig sjekk kl. 10; å planlegge på nytt erstatter alarmen i stedet for å legge til en. */
    fun schedule(context: Context) {
        val now = LocalDateTime.now()
        val next = now.with(LocalTime.of(10, 0)).let { if (it.isAfter(now)) it else it.plusDays(1) }
        val alarm = PendingIntent.getBroadcast(
            context, 0, Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setInexactRepeating(
            AlarmManager.RTC_WAKEUP, next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            AlarmManager.INTERVAL_DAY, alarm,
        )
    }

    /** Legger ut et varsel for hver frist som er nådd, og merker det som sendt. */
    fun checkNow(context: Context): Job {
        val app = context.applicationContext
        return scope.launch { lock.withLock { post(app) } }
    }

    private suspend fun post(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        // Without permission nothing shows, so nothing is marked as sent either.
        if (!nm.areNotificationsEnabled()) return
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Frister").build()
        )
        for (r in ReceiptStore.receipts.value) {
            for (reminder in Coverage.dueReminders(r)) {
                val open = Intent(context, MainActivity::class.java)
                    .putExtra("receiptId", reminder.receiptId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val tap = PendingIntent.getActivity(
                    context, reminder.receiptId.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val notification = NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_receipt)
                    .setContentTitle(reminder.title)
                    .setContentText(reminder.text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.text))
                    .setContentIntent(tap)
                    .setAutoCancel(true)
                    .build()
                // One notification per receipt and kind of deadline; a later one replaces it.
                val kind = reminder.keys.first().substringBefore('-')
                nm.notify((reminder.receiptId + kind).hashCode(), notification)
                ReceiptStore.markNotified(reminder.receiptId, reminder.keys)
            }
        }
    }
}

/** Mottar den daglige alarmen og kjører sjekken. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Reminders.checkNow(context).invokeOnCompletion { pending.finish() }
    }
}
