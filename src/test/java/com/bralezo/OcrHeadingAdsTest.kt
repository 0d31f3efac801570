package com.bralezo

import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the heading of a capture and the ad filter, through Ocr as CaptureService calls it. */
@RunWith(RobolectricTestRunner::class)
class OcrHeadingAdsTest {

    private val ocr by lazy { Ocr() }

    /** One block per line, [heights] in pixels, stacked from the top. */
    private fun text(vararg lines: Pair<String, Int>): Text {
        var top = 0
        val blocks = lines.map { (line, height) ->
            val box = Rect(0, top, 500, top + height).also { top += height + 10 }
            Text.TextBlock(line, box, listOf(Text.Line(line, box)))
        }
        return Text(lines.joinToString("\n") { it.first }, blocks)
    }

    @Test fun headingIsTheTallestLineOnlyWhenItStandsOut() {
        val body = arrayOf("今日の天気は晴れ" to 30, "明日は雨が降る" to 32, "週末は曇りでしょう" to 30)
        assertEquals("天気予報の時間", ocr.headingOf(text(*body, "天気予報の時間" to 60)))
        assertNull(ocr.headingOf(text(*body, "天気予報の時間" to 36)))
        assertNull(ocr.headingOf(text("今日の天気は晴れ" to 30, "天気予報の時間" to 60)))
    }

    @Test fun adChunkAndItsUnlabeledRestAreDroppedOthersKept() {
        val ad = "最新のスマホが今なら半額\n詳しくはこちらから"
        assertEquals(
            "今日の天気は晴れのち曇り",
            ocr.newChunksOnly(listOf(Ocr.Chunk("広告\n$ad", 0), Ocr.Chunk("今日の天気は晴れのち曇り", 100))),
        )
        assertEquals(
            "明日は雨が降るでしょう",
            ocr.newChunksOnly(listOf(Ocr.Chunk(ad, 0), Ocr.Chunk("明日は雨が降るでしょう", 100))),
        )
    }
}
