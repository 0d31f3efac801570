// Stands in for ML Kit's text recognition: process hands the picture to Debian's tesseract command
// (packages tesseract-ocr, tesseract-ocr-jpn) and builds the result from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: JapaneseTextRecognizerOptions) = TextRecognizer(options.languages)
}

class TextRecognizer internal constructor(private val languages: String) {

    /** A task that fails when tesseract is missing or exits with an error. */
    fun process(image: InputImage): Task<Text> = Task { read(image.bitmap) }

    /** Nothing is held between calls. */
    fun close() {}

    private fun read(bitmap: Bitmap): Text {
        val picture = File.createTempFile("ocr", ".pgm")
        val tsv = File.createTempFile("ocr", ".tsv")
        try {
            writeGrey(bitmap, picture)
            val tesseract = ProcessBuilder("tesseract", picture.path, "stdout", "-l", languages, "tsv")
                .redirectOutput(tsv).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            try {
                val code = tesseract.waitFor()
                if (code != 0) throw IOException("tesseract exited with $code")
            } finally {
                tesseract.destroy()
            }
            return parse(tsv.readLines())
        } finally {
            picture.delete()
            tsv.delete()
        }
    }

    // A binary PGM: tesseract reads it, and Bitmap.getPixels works in every Robolectric graphics mode.
    private fun writeGrey(bitmap: Bitmap, file: File) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val grey = ByteArray(pixels.size) { i ->
            val p = pixels[i]
            ((299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000).toByte()
        }
        file.outputStream().buffered().use {
            it.write("P5\n$width $height\n255\n".toByteArray())
            it.write(grey)
        }
    }

    // TSV columns: level page block par line word left top width height conf text. A paragraph
    // (level 3) becomes a block and a line (level 4) a line; their words (level 5) give the text.
    private fun parse(rows: List<String>): Text {
        val cells = rows.drop(1).map { it.split('\t') }.filter { it.size == 12 }
        val boxes = cells.associate { cell ->
            val (left, top, width, height) = cell.subList(6, 10).map { it.toInt() }
            cell.subList(0, 5) to Rect(left, top, left + width, top + height)
        }
        val words = cells.filter { it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it.subList(1, 4) }.map { (paragraph, paragraphWords) ->
            val lines = paragraphWords.groupBy { it[4] }.map { (line, lineWords) ->
                Text.Line(join(lineWords.map { it[11] }), boxes[listOf("4") + paragraph + line])
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, boxes[listOf("3") + paragraph + "0"], lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    // Words are joined by a space, except next to Japanese (or other wide) characters, as tesseract's
    // own text output does: "今日" + "は" gives "今日は".
    private fun join(words: List<String>) =
        words.reduce { line, word -> if (line.last() >= '\u3000' || word.first() >= '\u3000') line + word else "$line $word" }
}
