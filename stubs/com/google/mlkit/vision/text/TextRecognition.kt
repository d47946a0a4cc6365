// Stand-in for Google ML Kit's com.google.mlkit.vision.text.TextRecognition
// (com.google.mlkit:text-recognition), which can't run off a phone. Hands out the stand-in recognizer.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
