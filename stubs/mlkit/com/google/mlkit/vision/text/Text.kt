// Stands in for ML Kit's text recognition result; it is built from what Debian's tesseract reports.
package com.google.mlkit.vision.text

import android.graphics.Rect

/** [text] is the blocks' texts joined by "\n"; a block's text is its lines joined by "\n". */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
