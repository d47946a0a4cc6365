package com.quabelor.kvitteringer.data

import java.time.LocalDate

/** Result of analysing a written receipt. All parts optional. */
data class ParsedReceipt(
    val store: String = "",
    val product: String = "",
    val date: LocalDate? = null,
    val price: Double? = null,
)
