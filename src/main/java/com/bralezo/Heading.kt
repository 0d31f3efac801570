package com.bralezo

/** The heading of a capture: its tallest line, when that line clearly stands out. */
object Heading {

    data class Line(val text: String, val height: Int)

    /** With fewer lines there is no typical line to stand out from. */
    private const val MIN_LINES = 3

    /** How much taller than the median line the tallest must be. */
    private const val MIN_RATIO = 1.3

    fun of(lines: List<Line>): String? {
        if (lines.size < MIN_LINES) return null
        val median = lines.map { it.height }.sorted()[lines.size / 2]
        // On a tie the first of the tallest lines wins.
        val tallest = lines.maxBy { it.height }
        return tallest.text.takeIf { tallest.height > median * MIN_RATIO }
    }
}
