// Stands in for ML Kit's Japanese text recognition options; the recognizer hands the work to Debian's
// tesseract, with its Japanese and English models.
package com.google.mlkit.vision.text.japanese

class JapaneseTextRecognizerOptions private constructor() {
    /** Tesseract's -l argument (packages tesseract-ocr-jpn, tesseract-ocr-eng). */
    internal val languages = "jpn+eng"

    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
