/*
 * Holds fixed Norwegian labels for the home screen as composable lambdas. Each lambda is stored
 * once in this object, so every read returns the same instance. The receiver type of each lambda
 * matches the slot it fills: RowScope for button content, LazyItemScope for list items, and no
 * receiver for title or hint slots.
 */
package com.quabelor.kvitteringer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object HomeLabels {
    val titleLambda: @Composable () -> Unit = {
        Text("Kvitteringer")
    }

    val settingsButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Innstillinger")
    }

    val downloadButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Last ned")
    }

    /**
     * Only the scan label sets its own size and weight; the other button labels use the default
     * Text style.
     */
    val scanButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = "📷  Skann kvittering",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val emptyHintLambda: @Composable () -> Unit = {
        Text(
            "Noe som er ødelagt? Søk etter produkt eller butikk",
        )
    }

    /**
     * Both section lambdas call Section and differ only in the heading text.
     */
    val expiringSectionLambda: @Composable LazyItemScope.() -> Unit = {
        Section("Går snart ut")
    }

    val allSectionLambda: @Composable LazyItemScope.() -> Unit = {
        Section("Alle kvitteringer")
    }

    /**
     * Renders as a list item with top padding. The double newline leaves a blank line before the
     * explanation.
     */
    val emptyListLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Ingen kvitteringer ennå.\n\nTa bilde av kvitteringen, så leser appen butikk, " +
                "produkt, dato og pris – og minner deg på returfristen og reklamasjonsretten " +
                "(2 år, eller 5 år for ting som skal vare lenge).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 24.dp),
        )
    }
}
