/*
 * Builds the shared pieces that receipt screens draw and open. ReceiptImage decodes a receipt
 * photo at reduced size on the IO dispatcher and shows a plain surface until decoding finishes.
 * openFull and openUrl hand files and links to outside apps, and do nothing when no app can take
 * them. status turns a receipt's coverage into a text and a Tone, and toneColor maps that Tone to
 * a theme colour.
 */
package com.quabelor.kvitteringer.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

import com.quabelor.kvitteringer.Mailer
import com.quabelor.kvitteringer.data.Coverage
import com.quabelor.kvitteringer.data.Kind
import com.quabelor.kvitteringer.data.Receipt
import com.quabelor.kvitteringer.data.nor

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tegner et nedskalert bilde av kvitteringen; viser en tom flate til bildet er lastet. */
@Composable
fun ReceiptImage(
    path: String?,
    maxSide: Int,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // The state starts as null and is produced again whenever path or maxSide changes, so the
    // placeholder shows during each new decode.
    val bitmap by produceState<Bitmap?>(null, path, maxSide) {
        value = if (path == null) null else withContext(Dispatchers.IO) {
            // The first pass reads only the image size, so no pixels are loaded before the sample
            // factor is chosen.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // The factor only doubles while the halved longest side still reaches maxSide. For a
            // 4000-pixel side with maxSide 1000, it goes 1 → 2 → 4 and stops at 8, since 500 <
            // 1000. The result stays near or above maxSide.
            while (bounds.outWidth.coerceAtLeast(bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
    // Copying the delegated state into a local value lets the null check smart-cast it.
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), contentDescription = "Kvittering", modifier = modifier, contentScale = contentScale)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}

/** Åpner bildet/PDF-en fullt i betraktningsprogram utenfor appen. */
fun openFull(context: Context, path: String) {
    val file = File(path)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Mailer.uri(context, file), if (file.extension == "pdf") "application/pdf" else "image/jpeg")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
    }
}

/**
 * An active return right with 7 or fewer days left wins over everything else. Otherwise the best
 * coverage decides, and with no coverage the receipt is expired.
 */
fun status(r: Receipt): Status {
    val active = Coverage.active(r)
    val returnRight = active.firstOrNull { it.kind == Kind.RETURN }
    if (returnRight != null) {
        val days = Coverage.daysLeft(returnRight)
        // Zero days left means today is the last return day.
        if (days <= 7) return Status(
            if (days == 0L) "Siste returdag i dag!" else "Retur: $days dager igjen",
            Tone.URGENT,
        )
    }
    val warranty = Coverage.best(r)
        ?: return Status("Ikke lenger dekket", Tone.EXPIRED)
    val days = Coverage.daysLeft(warranty)
    val kind = if (warranty.kind == Kind.WARRANTY) "garanti" else "reklamasjon"
    return Status(
        "Dekket til ${nor(warranty.until)} ($kind)",
        if (days <= 60) Tone.URGENT else Tone.OK,
    )
}

@Composable
fun toneColor(t: Tone) = when (t) {
    Tone.URGENT -> MaterialTheme.colorScheme.error
    Tone.OK -> MaterialTheme.colorScheme.primary
    Tone.EXPIRED -> MaterialTheme.colorScheme.outline
}

/** Hvor mye det haster: styrer fargen på statuslinjen og om kjøpet står under «Går snart ut». */
enum class Tone { URGENT, OK, EXPIRED }

/** Statuslinjen for en kvittering i lista. */
data class Status(val text: String, val tone: Tone)

/** Åpner en lenke (nettside eller mailto:) i en app utenfor; uten en slik app skjer ingenting. */
fun openUrl(context: Context, url: String) {
    try {
        // mailto links use ACTION_SENDTO so that mail apps receive them, while other links are
        // viewed.
        val action = if (url.startsWith("mailto:")) Intent.ACTION_SENDTO else Intent.ACTION_VIEW
        context.startActivity(Intent(action, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
    }
}
