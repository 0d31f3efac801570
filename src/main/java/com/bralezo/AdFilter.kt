package com.bralezo

/**
 * Drops ad chunks: a chunk with an ad label line is an ad, and its lines are remembered (by
 * [TextKey], through [SeenLines]) so the rest of the same ad is dropped when it comes back
 * without its label.
 */
class AdFilter {

    private val adLines = SeenLines()

    /** Null for an ad, or when nothing is left once remembered ad lines are taken out. */
    fun strip(text: String): String? {
        val lines = text.lines()
        if (lines.any { TextKey.fold(it) in FOLDED_LABELS }) {
            adLines.commit(lines)
            return null
        }
        // Lines without a key, such as the blank line between merged blocks, always pass.
        val kept = adLines.fresh(lines)
        return if (kept.all { it.isBlank() }) null else kept.joinToString("\n")
    }

    fun reset() = adLines.reset()

    private companion object {
        /** A line that is only one of these labels (brackets and case aside) marks an ad. */
        val LABELS = listOf("広告", "PR", "プロモーション", "スポンサー", "Sponsored", "Promoted", "Ad")

        val FOLDED_LABELS = LABELS.map { TextKey.fold(it) }.toSet()
    }
}
