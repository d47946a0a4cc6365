// Stand-in for Google ML Kit's com.google.mlkit.vision.text.TextRecognizer
// (com.google.mlkit:text-recognition), which needs a phone's native libraries and Play services.
// Reads the image for real with Debian's tesseract (`tesseract IMAGE stdout -l nor+eng`), on a
// background thread, and answers through the real Task of play-services-tasks.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executor

class TextRecognizer internal constructor() : Closeable {
    private val background = Executor { Thread(it, "text-recognizer").apply { isDaemon = true }.start() }

    fun process(image: InputImage): Task<Text> = Tasks.call(background, Callable { Text(tesseract(image.bytes)) })

    private fun tesseract(bytes: ByteArray): String {
        val input = File.createTempFile("mlkit", ".img")
        try {
            input.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", input.path, "stdout", "-l", "nor+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val out = process.inputStream.use { it.readBytes().decodeToString() }
            val exit = process.waitFor()
            if (exit != 0) throw IOException("tesseract exited with $exit")
            return out
        } finally {
            input.delete()
        }
    }

    override fun close() {}
}
