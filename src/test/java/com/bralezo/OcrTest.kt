package com.bralezo

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OcrTest {

    // The recording job's OCR step: a frame with two paragraphs far apart, read through tesseract
    // (stubs/mlkit), gives one chunk per paragraph, top first; the same frame again gives nothing new.
    @Test
    fun twoParagraphsGiveTwoChunksTopFirstAndNothingNewTheSecondTime() {
        val frame = javaClass.getResourceAsStream("/two_paragraphs.png").use { BitmapFactory.decodeStream(it) }
        val ocr = Ocr()
        val chunks = ocr.toChunks(ocr.recognize(frame)!!)
        assertEquals(
            listOf(
                "Morning coffee tastes better\nwith fresh bread and butter",
                "Evening walks along the river\ncalm every restless thought",
            ),
            chunks.map { it.text },
        )
        assertEquals(chunks.joinToString("\n\n") { it.text }, ocr.newChunksOnly(chunks))
        assertEquals("", ocr.newChunksOnly(ocr.toChunks(ocr.recognize(frame)!!)))
        ocr.close()
    }
}
