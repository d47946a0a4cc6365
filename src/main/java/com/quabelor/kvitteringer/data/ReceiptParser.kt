package com.quabelor.kvitteringer.data

import java.time.LocalDate

/** Regex-based Norwegian receipt extractor. */
object ReceiptParser {

    // Known store names, matched as whole words near the top of the receipt. The first
    // match in list order wins; ASCII spellings at the end catch OCR that drops ø/é.
    private val knownStores = listOf(
        "Elkjøp", "Power", "Komplett", "NetOnNet", "Expert", "Clas Ohlson", "Jernia",
        "Biltema", "XXL", "Intersport", "Sport 1", "G-Sport", "Anton Sport",
        "IKEA", "JYSK", "Bohus", "Skeidar", "Fagmøbler", "Europris", "Rusta", "Coop",
        "Obs", "Kiwi", "Rema 1000", "Meny", "Spar", "Joker", "Bunnpris",
        "Apple", "Proshop", "Kjell & Company", "Princess", "Kitch'n", "Tilbords",
        "Byggmax", "Maxbo", "Montér", "Megaflis", "Felleskjøpet",
        "Apotek 1", "Vitusapotek", "Boots", "Vinmonopolet",
        "H&M", "Dressmann", "Cubus", "Zalando", "Amazon",
        "Elektroimportøren", "Lefdal", "Skousen", "Hvitevareexperten", "Mekonomen", "Thansen",
        "Plantasjen", "Hageland", "Nille", "Normal", "Lekia", "Ark", "Norli",
        "Elektroimportoren", "Elkjop", "Monter"
    )

    // Noise that is not a merchant name.
    private val storeSkip = Regex(
        "kvittering|salgskvittering|org\\.?\\s*nr|foretaksreg|mva|tlf|telefon|www\\.|http|@|dato|" +
        "kasse|kvitt|bong|velkommen|takk|adresse|postboks|\\d{4}\\s+\\p{L}+$", RegexOption.IGNORE_CASE
    )

    // Lines that are totals/payment/noise, not the item purchased.
    private val itemSkip = Regex(
        "total|sum|å betale|a betale|betalt|mva|moms|rabatt|bank|kort|visa|master|vipps|" +
        "veksel|kontant|tilbake|pant|bærepose|pose|avrunding|øreavrunding|ref|termin|beløp|belop|" +
        "kvittering|antall|godkjent|autoris|saldo|netto|grunnlag|\\bbax\\b|org|tlf|dato|kasse|kjøp|purchase|amount",
        RegexOption.IGNORE_CASE
    )

    /**
     * A line matching notTotal is never a candidate, even with a strong label, so "Totalt mva
     * 50,00" is ignored.
     */
    private val totalStrong = Regex("totalt?|å betale|a betale|å bet|til betaling|grand total", RegexOption.IGNORE_CASE)
    /**
     * Only sum is word-bounded; "kort", "visa" and the rest also match inside longer words.
     */
    private val totalWeak   = Regex("\\bsum\\b|beløp|belop|bankaxept|visa|mastercard|vipps|kort", RegexOption.IGNORE_CASE)
    private val notTotal    = Regex("mva|moms|kontant|veksel|tilbake|rabatt|grunnlag|netto|saldo", RegexOption.IGNORE_CASE)

    // A number with two-digit cents or a trailing ",-". Thousands separator = space/NBSP/dot.
    // The lookarounds keep it from matching a piece of a longer number or a date
    // ("16.04.2026").
    private val amount = Regex("""(?<![\d,.])(\d{1,3}(?:[ .\u00A0]\d{3})+|\d{1,6})(?:[,.](\d{2})|,-)(?!\d|[.,]\d)""")
    private val dmy = Regex("""(?<!\d)(\d{1,2})[./-](\d{1,2})[./-](\d{4}|\d{2})(?!\d)""")
    private val ymd = Regex("""(?<!\d)(\d{4})-(\d{2})-(\d{2})(?!\d)""")
    private val months = listOf("jan", "feb", "mar", "apr", "mai", "jun", "jul", "aug", "sep", "okt", "nov", "des")
    private val textDate = Regex(
        """(?<!\d)(\d{1,2})\.?\s+(jan|feb|mar|apr|mai|may|jun|jul|aug|sep|okt|oct|nov|des|dec)\p{L}*\.?\s+(\d{4})""",
        RegexOption.IGNORE_CASE
    )

    fun parse(text: String, today: LocalDate = LocalDate.now()): ParsedReceipt {
        // Blank lines are removed, so "next line" in findTotal means the next non-blank one.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        return ParsedReceipt(
            findStore(lines),
            findProduct(lines),
            findDate(text, today),
            findTotal(lines)
        )
    }

    fun findStore(lines: List<String>): String {
        // A known store name anywhere in the first 12 lines wins — but only as a whole
        // word, never inside a longer word (so "Power" matches the POWER logo line but
        // "Empower" does not). Adjacent non-letters such as "POWER=" still match.
        val head = lines.take(12).joinToString("\n").lowercase()
        // Stores are tried in list order, not by where they appear in the text.
        knownStores.firstOrNull { s ->
            head.contains(Regex("(?<!\\p{L})${Regex.escape(s.lowercase())}(?!\\p{L})"))
        }?.let { return canonicalStore(it) }

        // Otherwise fall back to the first mostly-letters line that isn't obviously noise.
        val header = lines.take(6).firstOrNull { l ->
            val letters = l.count { it.isLetter() }
            // "Org 123456789" has 3 letters out of 13 characters, so it fails the 0.6 ratio.
            letters >= 3 &&
                letters.toDouble() / l.length > 0.6 &&
                !storeSkip.containsMatchIn(l)
        } ?: return ""
        // "BIKE SHOP AS" becomes "BIKE SHOP", which tidy turns into "Bike Shop".
        return tidy(header.replace(Regex("\\s+(AS|ASA|A/S)\\.?$", RegexOption.IGNORE_CASE), ""))
    }

    // Maps the ASCII spellings in the store list back to their proper spelling.
    private fun canonicalStore(s: String): String = when (s) {
        "Elkjop" -> "Elkjøp"
        "Elektroimportoren" -> "Elektroimportøren"
        "Monter" -> "Montér"
        else -> s
    }

    fun findDate(text: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val valid = mutableListOf<LocalDate>()

        // The ISO results are added first, so an ISO date wins over any numeric or written date.
        for (m in ymd.findAll(text)) {
            val (y, mo, d) = m.destructured
            safeDate(y.toInt(), mo.toInt(), d.toInt())?.let(valid::add)
        }
        for (m in dmy.findAll(text)) {
            val (d, mo, yRaw) = m.destructured
            // A two-digit year is always read as 20xx: "16.04.26" gives 2026-04-16.
            val y = yRaw.toInt().let { if (yRaw.length == 2) 2000 + it else it }
            safeDate(y, mo.toInt(), d.toInt())?.let(valid::add)
        }
        for (m in textDate.findAll(text)) {
            val (d, monName, y) = m.destructured
            val mName = monName.lowercase().take(3)
                .let { mapOf("may" to "mai", "oct" to "okt", "dec" to "des")[it] ?: it }
            // indexOf gives -1 for an unknown name, so mo is 0 and the match is skipped.
            val mo = months.indexOf(mName) + 1
            if (mo > 0) safeDate(y.toInt(), mo, d.toInt())?.let(valid::add)
        }

        // First plausible date (year 2000 or later, not after today), checking ISO dates,
        // then numeric day-month-year, then written month names.
        return valid.firstOrNull { it.year >= 2000 && !it.isAfter(today) }
    }

    /**
     * LocalDate.of throws on impossible dates such as 31.02 or month 13; those readings are
     * dropped.
     */
    private fun safeDate(y: Int, m: Int, d: Int): LocalDate? =
        runCatching { LocalDate.of(y, m, d) }.getOrNull()

    fun amounts(line: String): List<Double> =
        amount.findAll(line).mapNotNull { m ->
            val decimal = m.groupValues[1].replace(Regex("[ .\u00A0]"), "") + "." +
                    m.groupValues[2].ifEmpty { "00" }
            decimal.toDoubleOrNull()
        }.toList()

    fun findTotal(lines: List<String>): Double? {
        // Takes the last amount on the labelled line, or else the last amount on the next
        // non-blank line.
        fun near(i: Int): Double? =
            amounts(lines[i]).lastOrNull()
                ?: lines.getOrNull(i + 1)?.let { amounts(it).lastOrNull() }

        // Labelled totals first, strong labels before weak ones. The first labelled line
        // with an amount (on it or on the next line) decides the group; an amount ≤ 0
        // moves on to the next group.
        for (labelGroup in listOf(totalStrong, totalWeak)) {
            val candidates = lines.indices.filter {
                labelGroup.containsMatchIn(lines[it]) && !notTotal.containsMatchIn(lines[it])
            }
            for (i in candidates) {
                val v = near(i) ?: continue
                // break leaves only the inner loop. A non-positive amount on the first usable line
                // abandons the rest of this group's lines and moves on to the weak labels or the
                // fallback.
                return if (v > 0) v else break
            }
        }
        // No usable label: take the largest amount below one million from lines that are
        // not VAT/payment details or organisation/phone numbers.
        return lines.filter {
            // "org", "tlf" and "nr" match anywhere in the line, including inside words.
            !notTotal.containsMatchIn(it) && !Regex("org|tlf|nr", RegexOption.IGNORE_CASE).containsMatchIn(it)
        }.flatMap { amounts(it) }.filter { it < 1_000_000 }.maxOrNull()
    }

    fun findProduct(lines: List<String>): String {
        val candidates = lines.mapNotNull { line ->
            val price = amounts(line).lastOrNull() ?: return@mapNotNull null
            if (itemSkip.containsMatchIn(line)) return@mapNotNull null
            val words = line
                .replace(amount, " ")                                 // numbers
                .replace(Regex("(?i)\\b\\d+\\s*(x|stk|pk)\\b"), " ")  // multiplier/size
                .replace(Regex("\\b\\d{5,}\\b"), " ")                 // long IDs / GTINs
                .replace(Regex("\\bkr\\b|NOK", RegexOption.IGNORE_CASE), " ")
                .replace(Regex("[*#:=]+"), " ")
                .let(::tidy)
            // Need 3+ real letters left (not OCR dust like ".d", "$", "HE").
            if (words.count { it.isLetter() } < 3) return@mapNotNull null
            // The price is the last amount on the line.
            words to price
        }
        // Prefer the line with the highest price.
        return candidates.maxByOrNull { it.second }?.first.orEmpty()
    }

    private fun tidy(s: String): String {
        val t = s.replace(Regex("\\s+"), " ").trim(' ', '-', '.', ',')
        // All-caps text longer than 3 characters is title-cased, while short or digit-bearing
        // words stay upper: "SPORT 1 XL" becomes "Sport 1 XL".
        return if (t.length > 3 && t == t.uppercase() && t.any { it.isLetter() }) {
            t.lowercase().split(" ").joinToString(" ") { w ->
                if (w.length <= 2 || w.any { it.isDigit() }) w.uppercase()
                else w.replaceFirstChar { it.uppercase() }
            }
        } else t
    }
}
