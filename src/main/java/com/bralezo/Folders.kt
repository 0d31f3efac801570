package com.bralezo

/** Folder names as they are stored on items and links. */
object Folders {

    /** Longer names are refused. */
    private const val MAX_LENGTH = 40

    private val WHITESPACE = "\\s+".toRegex()

    /**
     * Trimmed, inner runs of white space folded to one space; null when nothing is left or the
     * name is longer than [MAX_LENGTH].
     */
    fun normalize(name: String): String? =
        WHITESPACE.replace(name.trim(), " ").takeIf { it.isNotEmpty() && it.length <= MAX_LENGTH }
}
