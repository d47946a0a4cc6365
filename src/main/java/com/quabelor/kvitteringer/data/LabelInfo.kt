/*
 * Holds a serial, a model and candidate strings, all empty by default.
 */
package com.quabelor.kvitteringer.data

data class LabelInfo (
    val serial: String = "",
    val model: String = "",
    val candidates: List<String> = emptyList()
)
