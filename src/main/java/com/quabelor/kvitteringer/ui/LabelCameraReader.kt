/*
 * Reads codes from a label photo and updates the caller's form state. The new photo path always
 * replaces the previous one, even when reading fails. Found serial and model numbers overwrite the
 * fields only when they are not blank. The reading flag is cleared afterwards, and a toast asks
 * for manual entry when no code was found.
 */
package com.quabelor.kvitteringer.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.quabelor.kvitteringer.data.Importer
import com.quabelor.kvitteringer.data.Receipt

import java.io.File

/**
 * Leser et kamerafoto av en produktetikett: foreslår serienummer/modellnummer og erstatter et
 * eventuelt tidligere etikettbilde.
 */
suspend fun readLabelCamera(
    file: File,
    context: Context,
    labelPath: MutableState<String?>,
    draft: Receipt,
    serial: MutableState<String>,
    model: MutableState<String>,
    candidates: MutableState<List<String>>,
    readingLabel: MutableState<Boolean>,
) {
    // Any failure in reading becomes null, so the photo is still kept as the label image.
    val label = runCatching { Importer.readLabel(file) }.getOrNull()
    // Erstatt eventuell forrige etikettfoto (som aldri ble lagret).
    labelPath.value?.takeIf { it != draft.labelImagePath }?.let { File(it).delete() }
    labelPath.value = file.absolutePath
    label?.let {
        if (it.serial.isNotBlank()) serial.value = it.serial
        if (it.model.isNotBlank()) model.value = it.model
        // The candidate list is replaced even when it is empty, which clears suggestions left from
        // an earlier photo.
        candidates.value = it.candidates
    }
    readingLabel.value = false
    // This covers both a failed read and a read that found no serial, no model and no candidates.
    if (label == null || (label.serial.isBlank() && label.model.isBlank() && label.candidates.isEmpty())) {
        Toast.makeText(context, "Fant ingen koder på etiketten – skriv dem inn selv", Toast.LENGTH_LONG).show()
    }
}
