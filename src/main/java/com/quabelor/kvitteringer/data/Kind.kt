package com.quabelor.kvitteringer.data

/** Typen frist: returfrist, reklamasjonsrett eller garanti. */
enum class Kind { RETURN, REKLAMASJON, WARRANTY }
