package com.quabelor.kvitteringer.data

import java.time.LocalDate
import java.util.UUID

/**
 * One receipt. Optional fields default to empty strings or null.
 *
 * [warrantyMonths] is the warranty in months; [longLife] is a separate flag.
 */
data class Receipt(
    val id: String = UUID.randomUUID().toString(),
    val store: String = "",
    val product: String = "",
    val purchaseDate: LocalDate = LocalDate.now(),
    val price: Double? = null,
    val imagePath: String? = null,          // receipt image
    val documentPath: String? = null,       // attached document
    val returnDays: Int = 30,               // return window in days
    val warrantyMonths: Int = 0,            // 0 = none recorded
    val longLife: Boolean = false,
    val model: String = "",
    val serial: String = "",
    val labelImagePath: String? = null,     // serial/label photo
    val note: String = "",
    val ocrText: String = "",               // raw OCR text
    val notified: Set<String> = emptySet(), // keys already notified
    val createdAt: Long = System.currentTimeMillis(),
)
