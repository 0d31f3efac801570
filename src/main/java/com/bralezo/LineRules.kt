package com.bralezo

/**
 * A flow's literal words: what to treat as noise, and what a result has to
 * mention.
 *
 * An empty word contributes nothing rather than matching everything — the
 * failure mode of the naive `text.contains("")` — and a word too short to
 * carry meaning is rejected outright, because matching for "a" keeps
 * everything.
 */
class LineRules(
    drop: List<String> = emptyList(),
    keep: List<String> = emptyList(),
) {

    /**
     * Words are folded once here. Those too short after folding are dropped without notice;
     * rejected() reports them.
     */
    private val dropKeys = drop.mapNotNull(Companion::normalize)
    private val keepKeys = keep.mapNotNull(Companion::normalize)

    fun isEmpty(): Boolean = dropKeys.isEmpty() && keepKeys.isEmpty()

    /**
     * True when [line] survives this flow. A line is dropped by any of its
     * drop words; kept when no keep words are set, or when it mentions one.
     */
    fun keeps(line: String): Boolean {
        // With no usable words every line is kept, and nothing is folded.
        if (isEmpty()) return true
        val folded = TextKey.fold(line)
        // Drop wins over keep: a line mentioning both a drop word and a keep word is dropped.
        if (dropKeys.any { it in folded }) return false
        if (keepKeys.isEmpty()) return true
        return keepKeys.any { it in folded }
    }

    companion object {
        /** Folded words shorter than this are rejected: they would match nearly everything. */
        const val MIN_WORD_LENGTH = 2

        /**
         * Splits a word-list into trimmed, non-blank lines, so an empty
         * string can never reach [String.contains].
         */
        fun parse(text: String): List<String> =
            text.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()

        /**
         * Lines [parse] kept but that are too short to be used as words.
         */
        fun rejected(text: String): List<String> =
            parse(text).filter { normalize(it) == null }

        /**
         * Length is measured after folding, so a word must still have MIN_WORD_LENGTH characters
         * once folded.
         */
        private fun normalize(word: String): String? =
            TextKey.fold(word).takeIf { it.length >= MIN_WORD_LENGTH }
    }
}
