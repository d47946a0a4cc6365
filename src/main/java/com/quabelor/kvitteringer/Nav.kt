package com.quabelor.kvitteringer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quabelor.kvitteringer.data.Receipt

/** Enkel navigasjon uten eget bibliotek. */
object Nav {
    /**
     * Compose state, so readers recompose on change; pendingPhoto is a plain field and triggers
     * nothing.
     */
    var screen: Screen by mutableStateOf(Screen.Home)

    /** Sti til et bilde som venter på å bli brukt. */
    var pendingPhoto: String? = null
}

sealed interface Screen {
    data object Home : Screen
    data object Settings : Screen
    data object Claims : Screen
    data object Unlock : Screen
    data class Edit(val draft: Receipt, val isNew: Boolean) : Screen
    data class Working(val message: String) : Screen
    data class Detail(val id: String) : Screen
}
