package com.bralezo

import java.text.Normalizer

/**
 * Stitch: weave many captured pieces back into one coherent source.
 *
 * Overlapping captures repeat lines the previous one already caught, and OCR
 * returns the same line as several variants that only look alike once case,
 * small kana, homoglyphs and punctuation are folded away. Repeated lines
 * collapse into one, keeping the more readable reading.
 */
object Stitch {

    /** One captured item, in the order it was taken. */
    data class Piece(
        val at: String,
        val text: String,
        val dwellSeconds: Long = 0,
        val heading: String? = null,
        val authored: Boolean = false,
        val shot: String? = null,
    )

    /**
     * Where a piece first added a new line to the woven source, with the
     * piece's own details carried along.
     */
    data class Anchor(
        val line: Int,           // index into [Woven.lines] of the piece's first new line
        val at: String,          // when, as captured
        val dwellSeconds: Long = 0,
        val heading: String? = null,
        val authored: Boolean = false,
        val shot: String? = null,
    )

    data class Woven(
        val lines: List<String>,
        val pieces: Int,
        val merged: Int,
        /** One per piece that added at least one new line. */
        val anchors: List<Anchor>,
        /** Indices of kept lines that open a block: the first new line of a piece or after a blank line. */
        val starts: Set<Int> = emptySet(),
    )

    /** Near-duplicate threshold, window, and minimum key length. */
    private const val NEAR = 0.78
    private const val WINDOW = 40
    private const val MIN_FOLDED = 6

    /**
     * How close two twins read. Looser than [NEAR] because a garbled reading
     * loses whole bigrams. Only consulted once the length test has already put
     * the two within [TWIN_LENGTH_RATIO] of each other.
     */
    private const val NEAR_GARBLED = 0.6

    /** How close in length two lines must be for one to stand in for the other. */
    private const val TWIN_LENGTH_RATIO = 0.7

    /** Minimum folded length before a line is trusted to have a noisy twin. */
    private const val MIN_TWIN_FOLDED = 14

    /** Idle gap that ends one reading sitting and begins another. */
    const val SESSION_GAP_MS = 30L * 60_000L

    /**
     * Pieces are walked in capture order. A later reading can replace a kept line's text but never
     * move it, so earlier readings keep their positions.
     */
    fun weave(pieces: List<Piece>): Woven {
        val kept = ArrayList<String>()
        val anchors = ArrayList<Anchor>()
        val startIdx = mutableSetOf<Int>()
        var merged = 0
        for (p in pieces) {
            var firstStitch = true      // this piece still owes an anchor
            var starts = true           // the next kept line opens a block
            for (raw in p.text.lineSequence()) {
                val text = raw.trim()
                if (text.isEmpty()) {
                    // Blank lines are never kept. They only mark the next kept line as a block
                    // start, as does the first line of each piece.
                    starts = true
                    continue
                }
                // The stricter same-line test runs first. The looser twin search is only reached
                // when no recent line passes it.
                val exact = findSameLine(kept, text)
                if (exact >= 0) {
                    merged++
                    if (quality(text) > quality(kept[exact])) kept[exact] = text
                    continue
                }
                // A garbled reading of a line already kept counts as that line.
                val twin = findNoisyTwin(kept, text)
                if (twin >= 0) {
                    merged++
                    if (quality(text) > quality(kept[twin])) kept[twin] = text
                    continue
                }
                // A piece whose lines all merge into earlier ones gets no anchor, so there can be
                // fewer anchors than pieces.
                if (firstStitch) {
                    // Anchor the piece at the first line it adds.
                    anchors += Anchor(kept.size, p.at, p.dwellSeconds, p.heading, p.authored, p.shot)
                    firstStitch = false
                }
                if (starts) {
                    startIdx += kept.size
                    starts = false
                }
                kept += text
            }
        }
        return Woven(kept, pieces.size, merged, anchors, startIdx)
    }

    /** Recent whole lines are "the same line" if identical under folding, or a near-match. */
    private fun findSameLine(kept: List<String>, line: String): Int {
        // Only the last WINDOW (40) kept lines are searched, newest first. A repeat further back
        // is kept again as a new line.
        val from = maxOf(0, kept.size - WINDOW)
        return (kept.size - 1 downTo from).firstOrNull { sameLine(kept[it], line) } ?: -1
    }

    /**
     * A recent line that reads as the same line, where one of the two is
     * garbled and the other is not. Compared by bigram similarity of the
     * folded keys, with a looser threshold than [sameLine].
     */
    private fun findNoisyTwin(kept: List<String>, line: String): Int {
        val garbled = Readable.isGarbled(line)
        val folded = TextKey.fold(line)
        if (folded.length < MIN_TWIN_FOLDED) return -1
        val from = maxOf(0, kept.size - WINDOW)
        for (i in kept.size - 1 downTo from) {
            val other = kept[i]
            // Only a garbled reading and a clean one can be twins.
            if (Readable.isGarbled(other) == garbled) continue
            // Digits must agree exactly.
            if (digitsOf(line) != digitsOf(other)) continue
            val o = TextKey.fold(other)
            if (o.length < MIN_TWIN_FOLDED) continue
            // Keys of 14 and 20 give 0.7 and pass. Keys of 14 and 21 give about 0.67 and are
            // skipped.
            if (minOf(folded.length, o.length).toDouble() / maxOf(folded.length, o.length) < TWIN_LENGTH_RATIO) continue
            if (similarity(folded, o) >= NEAR_GARBLED) return i
        }
        return -1
    }

    /**
     * Split into sittings by idle gap.
     *
     * Empty input yields no sessions. Kept generic so any timestamped record
     * can be windowed the same way.
     */
    fun <T> group(items: List<T>, stamps: (T) -> Long): List<List<T>> {
        if (items.isEmpty()) return emptyList()
        val out = mutableListOf<MutableList<T>>()
        var cur = mutableListOf(items.first())
        for (i in 1 until items.size) {
            // Items must already be in stamp order. A gap of exactly SESSION_GAP_MS (1,800,000 ms)
            // stays in the same sitting; only a longer one splits.
            if (stamps(items[i]) - stamps(items[i - 1]) > SESSION_GAP_MS) {
                out += cur; cur = mutableListOf()
            }
            cur += items[i]
        }
        out += cur
        return out
    }

    /**
     * Whether two lines read as the same line: identical keys when either is
     * short, otherwise matching digits and near bigram similarity.
     */
    fun sameLine(a: String, b: String): Boolean {
        val fa = TextKey.fold(a)
        val fb = TextKey.fold(b)
        // Below 6 folded characters there is no fuzzy leeway, so a single differing character
        // makes two lines different.
        if (fa.length < MIN_FOLDED || fb.length < MIN_FOLDED) return fa == fb
        // Numbers must match exactly: "rep.1-33" and "rep.1-8" are different lines.
        if (digitsOf(a) != digitsOf(b)) return false
        return similarity(fa, fb) >= NEAR
    }

    /** The digit runs a line carries, in order, after NFKC normalisation. */
    private fun digitsOf(line: String): List<String> =
        DIGIT_RUN.findAll(Normalizer.normalize(line, Normalizer.Form.NFKC)).map { it.value }.toList()

    fun similarity(foldedA: String, foldedB: String): Double {
        // Checked first so that identical keys too short to have bigrams still score 1.0.
        if (foldedA == foldedB) return 1.0
        val a = bigrams(foldedA)
        val b = bigrams(foldedB)
        // Differing keys shorter than two characters always score 0.0.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        var inter = 0; var total = 0
        for ((g, n) in a) { total += n; inter += minOf(n, b[g] ?: 0) }
        total += b.values.sum()
        // For example, "abcd" and "abce" share ab and bc: 2*2/6 ≈ 0.67. That is below NEAR but
        // above NEAR_GARBLED.
        return 2.0 * inter / total // Dice coefficient over bigram multisets
    }

    /** How readable a reading looks — delegated to [Readable]. */
    fun quality(line: String) = Readable.quality(line)

    /**
     * \d matches only ASCII digits here. The NFKC pass in digitsOf turns full-width digits into
     * ASCII first, so both forms compare equal.
     */
    private val DIGIT_RUN = Regex("\\d+")

    private fun bigrams(text: String): Map<String, Int> {
        if (text.length < 2) return emptyMap()
        val m = HashMap<String, Int>(text.length)
        for (i in 0 until text.length - 1) {
            val g = text.substring(i, i + 2)
            // Repeats are counted: "aaa" gives aa twice, so a shared bigram only matches as often
            // as both keys contain it.
            m[g] = (m[g] ?: 0) + 1
        }
        return m
    }
}
