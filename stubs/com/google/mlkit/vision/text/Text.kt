// Stand-in for Google ML Kit's com.google.mlkit.vision.text.Text: the text read from an image.
package com.google.mlkit.vision.text

class Text internal constructor(val text: String)
