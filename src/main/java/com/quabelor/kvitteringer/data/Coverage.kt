package com.quabelor.kvitteringer.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

val NorDate: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
fun LocalDate.nor(): String = format(NorDate)
@JvmName("norOf")
fun nor(date: LocalDate): String = date.nor()

/**
 * Beregner fristene for et kjøp:
 * - RETURN: returfrist, bare når butikken gir returrett.
 * - REKLAMASJON: 2 år, eller 5 år om varen har lang levetid.
 * - WARRANTY: garanti, når kjøpet har det.
 */
object Coverage {

    fun protections(r: Receipt): List<Protection> {
        val out = mutableListOf<Protection>()
        // A returnDays of zero or below gives no RETURN entry.
        if (r.returnDays > 0) {
            out += Protection(Kind.RETURN, "Returfrist",
                r.purchaseDate.plusDays(r.returnDays.toLong()))
        }
        val years = if (r.longLife) 5L else 2L
        // plusYears and plusMonths clamp to the month's last day, for example 29.02.2024 plus 2
        // years gives 28.02.2026.
        out += Protection(Kind.REKLAMASJON, "Reklamasjonsrett ($years år)",
            r.purchaseDate.plusYears(years))
        if (r.warrantyMonths > 0) {
            out += Protection(Kind.WARRANTY, "Garanti",
                r.purchaseDate.plusMonths(r.warrantyMonths.toLong()))
        }
        return out
    }

    /** Fristene som ikke har gått ut ennå. */
    fun active(r: Receipt, today: LocalDate = LocalDate.now()): List<Protection> =
        protections(r).filter { !it.until.isBefore(today) }

    // Negative once the date has passed. For example, today 01.03 and until 03.03 gives 2.
    fun daysLeft(p: Protection, today: LocalDate = LocalDate.now()): Long =
        ChronoUnit.DAYS.between(today, p.until)

    /** Den aktive fristen (utenom returfristen) som varer lengst. */
    fun best(r: Receipt, today: LocalDate = LocalDate.now()): Protection? =
        active(r, today).filter { it.kind != Kind.RETURN }.maxByOrNull { it.until }

    /** Antall dager før fristen da det skal varsles. */
    private val returnThresholds = listOf(7, 2)
    private val longThresholds = listOf(60, 14)

    /** Varsler som er nådd for kjøpet og ikke allerede er sendt. */
    fun dueReminders(r: Receipt, today: LocalDate = LocalDate.now()): List<Reminder> {
        // Falls back from product to store, then to "Kjøp".
        val what = r.product.ifBlank { r.store.ifBlank { "Kjøp" } }
        return protections(r).mapNotNull { p ->
            val left = daysLeft(p, today)
            // Expired deadlines are skipped. On the last day (left = 0) a reminder is still due.
            if (left < 0) return@mapNotNull null

            val thresholds = if (p.kind == Kind.RETURN) returnThresholds else longThresholds
            // All thresholds already reached. For RETURN, left 5 gives keys {RETURN-7}, and left 1
            // gives {RETURN-7, RETURN-2}. If the first was never sent, a single reminder carries
            // both keys.
            val due = thresholds.filter { left <= it }
            val keys = due.map { "${p.kind}-$it" }.toSet()
            if (keys.isEmpty() || r.notified.containsAll(keys)) return@mapNotNull null

            val status = when (left) {
                0L -> "går ut i dag"
                1L -> "går ut i morgen"
                else -> "går ut om $left dager (${p.until.nor()})"
            }
            val title = when (p.kind) {
                Kind.RETURN -> "Returfrist: $what"
                Kind.REKLAMASJON -> "Reklamasjonsrett: $what"
                Kind.WARRANTY -> "Garanti: $what"
            }
            val advice = when (p.kind) {
                Kind.RETURN ->
                    "Vil du beholde den? Ellers lever den tilbake."
                else ->
                    "Virker alt som det skal? Klag til butikken før fristen hvis ikke."
            }
            Reminder(r.id, keys, title, "${p.label} $status. $advice")
        }
    }

    // Ord som tyder på varer med lang levetid.
    private val longLifeWords = listOf(
        "tv", "pc", "mac", "telefon", "mobil", "iphone", "galaxy", "pixel",
        "laptop", "bærbar", "macbook", "ipad", "nettbrett",
        "kjøleskap", "fryser", "kombiskap", "vaskemaskin", "tørketrommel",
        "oppvaskmaskin", "komfyr", "stekeovn", "induksjon", "platetopp",
        "sofa", "seng", "madrass", "spisebord",
        "sykkel", "elsykkel", "varmepumpe", "kaffemaskin", "espressomaskin",
        "robotstøvsuger", "høyttaler", "forsterker", "kamera", "objektiv",
        "skap", "kommode", "gressklipper", "motorsag", "playstation", "xbox",
        "nintendo", "monitor", "skjerm"
    )

    /**
     * Gjetter ut fra produktnavnet om varen har lang levetid. Korte ord (maks 3 tegn)
     * må treffe et helt ord, lengre ord kan være en del av et ord.
     */
    fun guessLongLife(product: String): Boolean {
        // Anything but letters splits words, so "tv55" yields "tv". Short keys need an exact word:
        // "tv" misses "tvilling", while "skap" matches "kjøleskap".
        val words = product.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        return words.any { w -> longLifeWords.any { k -> if (k.length <= 3) w == k else w.contains(k) } }
    }
}
