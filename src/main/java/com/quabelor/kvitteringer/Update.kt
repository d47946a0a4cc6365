package com.quabelor.kvitteringer

/** En versjon som version.json melder om. */
data class Update(val versionCode: Int, val versionName: String, val url: String, val notes: String)
