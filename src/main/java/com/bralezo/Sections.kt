package com.bralezo

/**
 * Splits a timeline into per-post blocks.
 *
 * [split] cuts wherever a post header (a relative timestamp) appears.
 */
object Sections {

    // Small non-word junk, optionally around a single stray letter.
    private const val TAIL_JUNK = "(?:[^\\w\u3040-\u30ff\u4e00-\u9fff]{0,3}[A-Za-z]?[^\\w\u3040-\u30ff\u4e00-\u9fff]{0,2})"

    /**
     * Anchored at the line end through TAIL_JUNK, so the time must be the last thing on the line
     * apart from a few junk glyphs.
     */
    private val RELATIVE_TIME = Regex(
        "(?:" +
        // Japanese
        """\d+\s*(?:秒|分|時間|日|週間|か月|ヶ月|カ月|年)\s*(?:前)?""" +
        "|" +
        // English words
        """\d+\s*(?:seconds?|secs?|minutes?|mins?|hours?|hrs?|days?|weeks?|wks?|months?|years?|yrs?)\s*(?:ago)?""" +
        "|" +
        // Compact: 3m, 2h, 5d
        """\d+\s*[smhdwy]\s*(?:ago)?""" +
        ")" +
        // Timestamps hug the right edge, so a glyph or two of junk can follow.
        // Tolerate small junk rather than demanding the line end exactly at the time.
        TAIL_JUNK + """\s*$""",
        RegexOption.IGNORE_CASE,
    )

    /** A genuine body ends like a sentence; a header reads like "6 days ago". */
    private val SENTENCE_END = Regex("""[。．！？!?.]\s*$""")

    // The time must sit near the start of the line.
    private const val HEAD_WINDOW = 32

    // Stricter: a long line that starts with a time is a whole post on one line.
    // The time must carry 前 or "ago".
    private val WHOLE_POST_HEADER = Regex(
        """(?:\d+\s*(?:秒|分|時間|日|週間|か月|ヶ月|カ月|年)\s*前|\d+\s*(?:seconds?|secs?|minutes?|mins?|hours?|hrs?|days?|weeks?|wks?|months?|years?|yrs?)\s+ago)""",
        RegexOption.IGNORE_CASE,
    )

    fun looksLikePostHeader(line: String): Boolean {
        val trimmed = line.trim()
        // Longer lines are left to looksLikeWholePost; the two length ranges do not overlap.
        if (trimmed.length !in MIN_HEADER..MAX_HEADER) return false
        // A body ends like a sentence, so that reads as content.
        if (SENTENCE_END.containsMatchIn(trimmed)) return false
        // The time may start anywhere, e.g. "Posted 6 days ago" matches at index 7 after a space
        // and counts as a header.
        val match = RELATIVE_TIME.find(trimmed) ?: return false
        return match.range.first == 0 ||
            // Hiragana directly before us → mid-text ("大丈夫です1日前")
            !isHiragana(trimmed[match.range.first - 1])
    }

    fun looksLikeWholePost(line: String): Boolean {
        val trimmed = line.trim()
        // Compact forms like "3h" are not accepted here; a long line needs 前 or "ago".
        if (trimmed.length <= MAX_HEADER) return false
        val match = WHOLE_POST_HEADER.find(trimmed) ?: return false
        // The time must start at index 32 or earlier.
        if (match.range.first > HEAD_WINDOW) return false
        // Hiragana directly before the time means it is part of the text.
        return match.range.first == 0 ||
            !isHiragana(trimmed[match.range.first - 1])
    }

    /**
     * Cut a timestamp-delimited stream into per-post blocks.
     * [breakBefore] forces a cut before those indices.
     */
    fun split(lines: List<String>, breakBefore: Set<Int> = emptySet()): List<List<String>> {
        if (lines.isEmpty()) return emptyList()

        val out = ArrayList<List<String>>()
        var current = ArrayList<String>()
        for ((i, line) in lines.withIndex()) {
            // A header on the first line opens the first block without emitting an empty one;
            // indices past the end are never checked.
            val isHeader = i in breakBefore || looksLikePostHeader(line) || looksLikeWholePost(line)
            if (isHeader && current.isNotEmpty()) {
                out += current
                // A new list is made because out keeps a reference to the finished block.
                current = ArrayList()
            }
            current += line
        }
        if (current.isNotEmpty()) out += current
        return out
    }

    /**
     * Hiragana only; katakana before the time does not mark it as mid-text.
     */
    private fun isHiragana(c: Char): Boolean = c in '\u3040'..'\u309F'

    private const val MAX_HEADER = 60
    private const val MIN_HEADER = 2

}
