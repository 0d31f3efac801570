// Stands in for ML Kit's InputImage (text recognition), whose recognizer hands the work to Debian's tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** Upright pictures only: Ocr passes 0, and the stand-in turns nothing. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, @Suppress("UNUSED_PARAMETER") rotationDegrees: Int) = InputImage(bitmap)
    }
}
