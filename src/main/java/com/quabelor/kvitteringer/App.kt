/*
 * Sets up the receipt store and schedules reminders each time the application process starts.
 */
package com.quabelor.kvitteringer

import android.app.Application
import com.quabelor.kvitteringer.data.ReceiptStore

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        ReceiptStore.init(this)
        Reminders.schedule(this)
    }
}
