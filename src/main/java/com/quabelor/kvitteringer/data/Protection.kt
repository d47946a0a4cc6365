package com.quabelor.kvitteringer.data

import java.time.LocalDate

/**
 * One protection entry: its kind, a label and the date it lasts until.
 */
data class Protection(
    val kind: Kind,
    val label: String,
    val until: LocalDate,
)
