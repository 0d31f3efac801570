package com.bralezo

/**
 * How readable an OCR reading of a line is. Stitch keeps the more readable of two readings of a
 * line; PageStats never quotes a garbled one.
 */
object Readable {

    /** Symbols OCR leaves between letters when it breaks a word apart: "He|lo", "wor#ld". */
    private val STRAY = Regex("(?<=\\p{L})[|¦\\\\^`°¬{}\\[\\]<>=+*#;]+(?=\\p{L})")

    /** An uppercase run inside a word, such as the "YP" of "PaYPaL"; never an initial cap. */
    private val INTERIOR_CAPS = Regex("(?<=\\p{Ll})\\p{Lu}{2,}(?=\\p{Ll})")

    /** Fewer than one meaningful character in this many (white space not counted) is debris. */
    private const val MEANINGFUL_SHARE = 4

    /** What one break costs in [quality]: more than a letter a misread adds or drops. */
    private const val BREAK_COST = 3

    /** Broken up by stray symbols or interior capital runs, or too few meaningful characters. */
    fun isGarbled(line: String): Boolean =
        breaks(line) > 0 || meaningful(line) * MEANINGFUL_SHARE < line.count { !it.isWhitespace() }

    /** Higher reads better: meaningful characters, less a cost per break. */
    fun quality(line: String): Int = meaningful(line) - BREAK_COST * breaks(line)

    private fun breaks(line: String) = STRAY.findAll(line).count() + INTERIOR_CAPS.findAll(line).count()

    /** Kanji, kana (with ー) and Latin letters, accented ones included. */
    private fun meaningful(line: String) =
        line.count { it.isLetter() && (it < 'ɐ' || it in '぀'..'ヿ' || it in '一'..'鿿') }
}
