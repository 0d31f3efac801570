package com.bralezo

/**
 * Split lines are re-joined before filtering, so a wrapped sentence is judged and keyed as one
 * line.
 */
object ScreenText {

    /**
     * Screen lines → logical lines.
     *
     * A wrapped line has no terminator and continues on the next line; a real
     * line has one. So within a block, join lines unless the line ends with
     * punctuation or the next line starts with a list/quote marker.
     *
     * A line that is only a username / subreddit (`u/...`, `r/...`) always
     * stays its own entry so it's never glued onto the title below it.
     */
    fun join(blockLines: List<String>): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()

        for (raw in blockLines) {
            val line = raw.trim()
            // Blank lines are dropped and do not end a paragraph; only punctuation, list markers
            // or a lone username do.
            if (line.isEmpty()) continue

            // The open paragraph is flushed first so the username keeps its place in the output
            // order.
            if (standsAlone(line)) {
                if (cur.isNotEmpty()) { out += cur.toString(); cur.setLength(0) }
                out += line
                continue
            }

            if (cur.isEmpty()) { cur.append(line); continue }

            // Punctuation is checked on the text so far, not on the new line: a line ending in "."
            // closes its paragraph before the next one starts.
            if (startsNewItem(line) || endsSentence(cur.toString())) {
                out += cur.toString()
                cur.setLength(0)
                cur.append(line)
            } else {
                // Wrapped pieces are joined with one space, e.g. "This is a" + "long title" →
                // "This is a long title".
                cur.append(' ').append(line)
            }
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /**
     * Cheap local screen: keep English worth translating, not UI chrome
     * or mixed Japanese/English lines.
     */
    fun needsTranslation(line: String): Boolean {
        if (line.length < LineFilter.MIN_LINE_LENGTH) return false
        if (LineFilter.isUiLabel(line)) return false
        if (LineFilter.looksLikeStatusBar(line)) return false
        if (LineFilter.looksLikeMetrics(line)) return false

        // At least four ASCII letters are needed, so a short label such as "OK" or a bare number
        // is dropped.
        val latin = line.count { it in 'A'..'Z' || it in 'a'..'z' }
        if (latin < MIN_LATIN) return false

        val words = WORD.findAll(line).count()
        val longestWord = WORD.findAll(line).maxOfOrNull { it.value.length } ?: 0
        // A single word passes only at five letters or more: "Hello" stays, "Yes" is dropped, "Hi
        // there" stays as two words.
        if (words < MIN_WORDS && longestWord < LONE_WORD_LENGTH) return false

        // Counts CJK ideographs, hiragana and katakana; three or more mark a mixed line, e.g.
        // "iPhone 発売" (two) is still kept.
        val japanese = line.count { it in '\u4E00'..'\u9FFF' || it in '\u3040'..'\u30FF' }
        if (japanese >= MAX_JAPANESE_NOISE) return false

        return true
    }

    /**
     * Joins each block and returns every line worth translating once,
     * deduplicated by [TextKey]. Lines without a key are dropped.
     */
    fun prepare(blocks: List<List<String>>): List<String> {
        // One set spans all blocks, so a line repeated in a later post is emitted only at its
        // first position.
        val seen = LinkedHashSet<String>()
        val out = ArrayList<String>()
        for (block in blocks) {
            for (line in join(block)) {
                if (!needsTranslation(line)) continue
                val key = TextKey.of(line) ?: continue
                if (seen.add(key)) out += line
            }
        }
        return out
    }

    /**
     * Text with no characters counts as ended.
     */
    private fun endsSentence(text: String): Boolean =
        text.trimEnd().lastOrNull()?.let { it in SENTENCE_END } ?: true

    /**
     * A u/ or r/ prefix starts a new item even when more text follows it on the line.
     */
    private fun startsNewItem(line: String): Boolean = NEW_ITEM.containsMatchIn(line)

    private fun standsAlone(line: String): Boolean = STANDS_ALONE.matches(line)

    private val WORD = Regex("[A-Za-z]{2,}")

    // Bullet, quote, numbered item or a username / subreddit prefix.
    private val NEW_ITEM = Regex("""^([-*•·>]|\d+[.)]|u/|r/)""")

    /**
     * Matches only when the whole line is a handle, e.g. "u/some_name"; "u/name says hi" is not
     * alone.
     */
    private val STANDS_ALONE = Regex("""^[ur]/[A-Za-z0-9_\-]+\s*$""")

    /**
     * Includes full-width Japanese punctuation plus colon and semicolon.
     */
    private const val SENTENCE_END = ".!?。！？:;"
    private const val MIN_LATIN = 4
    private const val MIN_WORDS = 2
    private const val LONE_WORD_LENGTH = 5
    private const val MAX_JAPANESE_NOISE = 3
}
