package com.bralezo

import android.graphics.Bitmap
import android.graphics.Rect

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions

import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Runs on-device Japanese OCR (ML Kit), filters out junk lines and ads,
 * and dedupes lines that were already seen.
 */
class Ocr {

    private val recognizer = TextRecognition.getClient(
        JapaneseTextRecognizerOptions.Builder().build(),
    )
    private val seen = SeenLines()
    private val adFilter = AdFilter()

    data class Chunk(val text: String, val top: Int)

    private data class RawBlock(val lines: List<String>, val box: Rect)

    /** Runs blocking OCR — call from a background dispatcher, not the main thread. */
    fun recognize(bitmap: Bitmap): Text? = try {
        // The bitmap is passed with rotation 0, so it must already be upright.
        Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)), 30, TimeUnit.SECONDS)
    } catch (_: Exception) {
        // Any failure, including the 30-second timeout, yields null.
        null
    }

    /**
     * Turns a capture into text chunks:
     *  - keeps the normalized, contentful lines of each block that the rules accept,
     *  - orders blocks top-to-bottom,
     *  - merges consecutive blocks that belong together, separated by a blank line.
     */
    fun toChunks(result: Text): List<Chunk> {
        val blocks = mutableListOf<RawBlock>()
        for (block in result.textBlocks) {
            // Blocks without a bounding box are skipped, since ordering and merging need one.
            val box = block.boundingBox ?: continue
            val lines = block.lines
                .map { normalize(it.text) }
                .filter { isContentful(it) }
                .filter { rules.keeps(it) }
            if (lines.isNotEmpty()) blocks += RawBlock(lines, box)
        }
        // A stable sort, so blocks with equal tops keep the recognizer's order.
        val ordered = blocks.sortedBy { it.box.top }
        if (ordered.isEmpty()) return emptyList()

        val chunks = mutableListOf<Chunk>()
        var buffer = ordered[0].lines.toMutableList()
        var bufferTop = ordered[0].box.top
        var prev = ordered[0]
        for (i in 1 until ordered.size) {
            val cur = ordered[i]
            // Each block is compared with the block just before it, not the first in the buffer,
            // so a chain of close blocks merges into one chunk. The chunk keeps the first block's
            // top.
            if (belongsTogether(prev.box, cur.box)) {
                buffer.add("")
                buffer.addAll(cur.lines)
            } else {
                chunks += Chunk(buffer.joinToString("\n"), bufferTop)
                buffer = cur.lines.toMutableList()
                bufferTop = cur.box.top
            }
            prev = cur
        }
        chunks += Chunk(buffer.joinToString("\n"), bufferTop)
        return chunks
    }

    /** The heading of a capture, derived from its lines and their heights. */
    fun headingOf(result: Text): String? {
        val lines = result.textBlocks.flatMap { block ->
            block.lines.mapNotNull { line ->
                val box = line.boundingBox ?: return@mapNotNull null
                val text = normalize(line.text)
                if (isContentful(text)) {
                    Heading.Line(text, box.height())
                } else null
            }
        }
        return Heading.of(lines)
    }

    // Two blocks read as one paragraph when they're vertically close and their
    // left edges line up.
    private fun belongsTogether(a: Rect, b: Rect): Boolean {
        // Overlapping blocks give a negative gap, which always passes this check.
        val gap = b.top - a.bottom
        if (gap > MAX_GAP_PX) return false
        return abs(b.left - a.left) <= MAX_LEFT_DRIFT_PX
    }

    /**
     * For example, "  a \t b  " becomes "a b".
     */
    private fun normalize(line: String): String = WHITESPACE.replace(line.trim(), " ")

    private fun isContentful(line: String): Boolean = LineFilter.isContentful(line)

    /** Chunks in, fresh deduped text out; chunks with too little new text are dropped. */
    fun newChunksOnly(chunks: List<Chunk>): String {
        val out = mutableListOf<String>()
        for (chunk in chunks) {
            val clean = if (filterAds) adFilter.strip(chunk.text) else chunk.text
            if (clean != null) {
                // Lines are committed as seen only when the chunk passes MIN_CHUNK_LENGTH, so a
                // dropped chunk's lines can still count as fresh later. For example, fresh lines
                // "ab" and "cde" total 5 < 8, so the chunk is dropped and nothing is committed.
                // One lock over both steps, so two threads can't both take the same lines as fresh.
                synchronized(seen) {
                    val fresh = seen.fresh(clean.lines())
                    val freshLength = fresh.sumOf { it.length }
                    if (freshLength >= MIN_CHUNK_LENGTH) {
                        seen.commit(fresh)
                        out += fresh.joinToString("\n")
                    }
                }
            }
        }
        return out.joinToString("\n\n")
    }

    fun resetDedupe() = synchronized(seen) { seen.reset() }

    fun close() {
        adFilter.reset()
        recognizer.close()
    }

    var filterAds = true
    var rules = LineRules()

    private companion object {
        const val MIN_CHUNK_LENGTH = 8

        // Largest vertical gap between two blocks that still belong to one paragraph.
        const val MAX_GAP_PX = 28

        // How far apart the left edges may sit before two blocks are different
        // paragraphs.
        const val MAX_LEFT_DRIFT_PX = 40

        val WHITESPACE = "\\s+".toRegex()
    }
}
