// Stand-in for Google ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions: the Latin
// script options that the stand-in TextRecognition takes.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
