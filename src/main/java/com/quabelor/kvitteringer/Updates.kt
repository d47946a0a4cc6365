package com.quabelor.kvitteringer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Henter version.json (maks én gang per døgn) og sier fra hvis det finnes
 * en nyere versjon enn den som er installert.
 */
object Updates {

    const val VERSION_URL = "https://apps.example/apps/version.json"
    const val PAGE_URL = "https://apps.example/apps/"

    /** Hvor version.json hentes fra; systemegenskapen kvitteringer.versionUrl peker den andre steder. */
    val versionUrl: String get() = System.getProperty("kvitteringer.versionUrl") ?: VERSION_URL

    private val _available = MutableStateFlow<Update?>(null)
    val available: StateFlow<Update?> = _available

    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Sant hvis siste henting av version.json feilet. */
    var lastCheckFailed: Boolean = false
        private set

    /**
     * Med force = true hentes version.json selv om det er mindre enn et døgn
     * siden forrige sjekk.
     */
    suspend fun check(context: Context, force: Boolean = false): Update? {
        val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The stored lastCheck starts at 0, so the first run always fetches. A throttled call
        // still publishes the cached answer, and leaves lastCheckFailed as it was.
        if (!force && now - prefs.getLong("lastCheck", 0) < DAY_MS) return cached(context).also { _available.value = it }

        val body = withContext(Dispatchers.IO) {
            try {
                val conn = (URL(versionUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; useCaches = false
                }
                // Disconnects even when reading the body throws.
                try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
            } catch (_: Throwable) { null } // enhver feil betyr bare at vi faller tilbake på lagret svar
        }
        lastCheckFailed = body == null
        if (body == null) return cached(context).also { _available.value = it }

        // The time and body are saved before parsing. A body that cannot be parsed still counts as
        // a check, replaces the cached answer, and makes cached() return null until the next
        // fetch.
        prefs.edit().putLong("lastCheck", now).putString("latest", body).apply()
        val u = parse(body)
        // Only a strictly higher versionCode counts. An equal one returns null.
        val newer = u != null && u.versionCode > currentVersion(context)
        return (if (newer) u else null).also { _available.value = it }
    }

    private fun cached(context: Context): Update? {
        val body = context.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("latest", null) ?: return null
        val u = parse(body)
        return u?.takeIf { it.versionCode > currentVersion(context) }
    }

    private fun parse(body: String): Update? = try {
        val j = JSONObject(body)
        // versionCode is required, so without it parse returns null. The url falls back to
        // PAGE_URL.
        Update(j.getInt("versionCode"), j.optString("versionName"), j.optString("url", PAGE_URL), j.optString("notes"))
    } catch (_: Throwable) { null }

    fun currentVersion(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
