/*
 * Holds the settings screen's fixed labels as composable lambdas, each created once in this
 * object. RowScope lambdas fill button content, and the others fill plain slots.
 */
package com.quabelor.kvitteringer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsLabels {
    val settingsTitleLambda: @Composable () -> Unit = {
        Text("Innstillinger")
    }

    val backButtonLambda: @Composable RowScope.() -> Unit = {
        Text("‹ Tilbake")
    }

    val sendToLabelLambda: @Composable () -> Unit = {
        Text("Send kvitteringer til")
    }

    /**
     * The contact texts are constant strings, not read from any configuration.
     */
    val emailLambda: @Composable RowScope.() -> Unit = {
        Text("kontakt@firma.example")
    }

    val websiteLambda: @Composable RowScope.() -> Unit = {
        Text("www.firma.example")
    }
}
