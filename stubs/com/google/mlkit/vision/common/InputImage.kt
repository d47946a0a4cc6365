// Stand-in for Google ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit:text-recognition),
// which needs a phone's native libraries and Play services. Holds the image's encoded bytes for the
// stand-in TextRecognizer. Only the members that the app calls.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

class InputImage private constructor(internal val bytes: ByteArray) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val upright = if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true,
            )
            val png = ByteArrayOutputStream()
            upright.compress(Bitmap.CompressFormat.PNG, 100, png)
            return InputImage(png.toByteArray())
        }

        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage =
            InputImage(context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Cannot open $uri"))
    }
}
