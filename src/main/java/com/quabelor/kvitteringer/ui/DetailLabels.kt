/*
 * Holds the fixed Norwegian text for the receipt detail screen as ready-made Compose content
 * lambdas. These are the labels for navigation, sharing, editing and deletion, the delete
 * confirmation dialog, and a card explaining the buyer's complaint rights. None of them holds
 * state, so the same value can be reused wherever its slot type fits.
 */
package com.quabelor.kvitteringer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these values can be
 * passed straight in as button content.
 */
internal val backButton: @Composable RowScope.() -> Unit = {
    Text("‹ Tilbake")
}

internal val sendEmailButton: @Composable RowScope.() -> Unit = {
    Text("Send e-post")
}

internal val shareButton: @Composable RowScope.() -> Unit = {
    Text("Del / vis")
}

internal val writeComplaintButton: @Composable RowScope.() -> Unit = {
    Text("Skriv reklamasjon til butikken")
}

internal val editButton: @Composable RowScope.() -> Unit = {
    Text("Rediger")
}

/**
 * Uses the theme's error colour to mark deletion as destructive, unlike the plain confirm label
 * below.
 */
internal val deleteTextButton: @Composable RowScope.() -> Unit = {
    Text(
        "Slett",
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * Has no receiver because a dialog title slot is a plain composable lambda.
 */
internal val deleteDialogTitle: @Composable () -> Unit = {
    Text("Slette kvitteringen?")
}

internal val confirmDeleteButton: @Composable RowScope.() -> Unit = {
    Text("Slett")
}

internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Avbryt")
}

/**
 * The ColumnScope receiver fits a Card's content slot. The inner Column adds 14dp padding and 6dp
 * gaps between the heading and the body.
 */
internal val reclamationCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Reklamasjonsretten din",
            style = MaterialTheme.typography.titleSmall,
        )
        // The "\n\n" splits the body into two paragraphs inside a single Text.
        Text(
            "Etter forbrukerkjøpsloven kan du klage på feil i 2 år, og i 5 år " +
                "for ting som er ment å vare vesentlig lenger – som mobil, PC, " +
                "TV, hvitevarer, møbler og sykler. Dette gjelder uansett hva " +
                "butikken kaller garanti.\n\n" +
                "Klag til butikken du kjøpte varen hos, ikke produsenten. " +
                "Klag innen rimelig tid etter at du oppdaget feilen – innen to " +
                "måneder er alltid tidsnok.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
