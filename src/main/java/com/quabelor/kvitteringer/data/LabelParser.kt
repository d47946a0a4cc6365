package com.quabelor.kvitteringer.data

/**
 * Best-effort regexes (English + Norwegian) for reading model and serial numbers from label text.
 */
object LabelParser {

    /** Capture group for the code value that follows a label marker. */
    private const val CODE = "([A-Z0-9][A-Z0-9/.-]{2,})"

    // Serial markers (s/n, sn, ser. no/nr/number/#, serial, serienr/serienummer).
    private val serialLabel = Regex(
        "(?:\\bs\\s*/\\s*n|\\bsn|\\bser(?:ial)?\\.?\\s*(?:no|nr|number|#)|\\bserial|\\bserien(?:umme)?r)\\b" +
            "[\\s.:#]*" + CODE,
        RegexOption.IGNORE_CASE,
    )
    /**
     * "model+" also matches the Norwegian spelling "modell".
     */
    private val modelLabel = Regex(
        "(?:\\bmodel+(?:\\s*(?:no|nr|number|code|name))?|\\bmod(?=\\.)|\\btype|\\bart(?:ikkel)?\\.?\\s*nr|\\bp/n|\\bpart\\s*no)\\b" +
            "[\\s.:#]*" + CODE,
        RegexOption.IGNORE_CASE,
    )
    /**
     * Tokens need six or more characters and cannot contain '.' or '/'.
     */
    private val token = Regex("[A-Z0-9][A-Z0-9-]{5,}", RegexOption.IGNORE_CASE)
    private val noise = Regex("^(?:\\d{1,4}(?:V|W|HZ|MA|A|KG)|IP\\d+|CE)$", RegexOption.IGNORE_CASE)

    /**
     * Returns the first captured code that contains a digit, with trailing '.', '-' and '/'
     * removed, or "" if none qualifies. For example, "S/N: AB-123." gives "AB-123".
     */
    private fun find(text: String, regex: Regex): String {
        return regex.findAll(text)
            .map { it.groupValues[1].trimEnd('.', '-', '/') }
            .firstOrNull { it.any { c -> c.isDigit() } }
            .orEmpty()
    }

    fun parse(text: String): LabelInfo {
        val serial = find(text, serialLabel)
        val model = find(text, modelLabel)
        // Candidates keep first-appearance order and original case. Duplicates and exact serial or
        // model values are dropped, and at most eight are kept.
        val candidates = token.findAll(text)
            .map { it.value }
            .filter { t ->
                val hasDigit = t.any { it.isDigit() }
                val allDigits = t.all { it.isDigit() }
                // Mixed tokens with a digit that don't look like specs (e.g. "230V", "50HZ")…
                val mixed = hasDigit && !t.matches(noise) && !allDigits
                // …or purely numeric tokens of at least 8 digits.
                val longNumber = t.length >= 8 && allDigits
                mixed || longNumber
            }
            .filter { t -> t != serial && t != model }
            .distinct()
            .take(8)
            .toList()
        return LabelInfo(serial, model, candidates)
    }
}
