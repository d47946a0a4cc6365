package com.quabelor.kvitteringer.data

/** A reminder for a receipt; [keys] identify the notifications it covers. */
data class Reminder(val receiptId: String, val keys: Set<String>, val title: String, val text: String)
