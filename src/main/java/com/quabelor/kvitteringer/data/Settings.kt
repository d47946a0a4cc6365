package com.quabelor.kvitteringer.data

import android.content.Context
import android.content.SharedPreferences

/** Enkel nøkkel-/verdi-lagring for brukerens preferanser. */
class Settings(context: Context) {
    /**
     * All three settings share this one private file. Setters use apply(), so a new value can be
     * read back at once while the disk write finishes later.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Lagret e-postadresse; lagres uten omkringliggende mellomrom. */
    var email: String
        get() = prefs.getString("email", DEFAULT_EMAIL).orEmpty()
        set(value) = prefs.edit().putString("email", value.trim()).apply()

    /** Åpne kameraet automatisk ved oppstart. */
    var cameraOnLaunch: Boolean
        get() = prefs.getBoolean("cameraOnLaunch", false)
        set(value) = prefs.edit().putBoolean("cameraOnLaunch", value).apply()

    /**
     * Hvor mange dager etter kjøp en vare normalt kan returneres.
     */
    var defaultReturnDays: Int
        get() = prefs.getInt("defaultReturnDays", 30)
        set(value) = prefs.edit().putInt("defaultReturnDays", value).apply()

    /**
     * The email getter uses this when nothing is stored, and orEmpty() keeps the property
     * non-null.
     */
    companion object {
        const val DEFAULT_EMAIL = ""
    }
}
