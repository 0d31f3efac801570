package com.bralezo

/**
 * Tells when the screen shows the user typing: a line of this frame extends, at its end, a line
 * of the frame observed before.
 */
class Authorship {

    /** Shorter lines of the frame before are too short to mean something. */
    private val MIN_PREFIX_LENGTH = 4

    private var before: List<String> = emptyList()

    fun observe(text: String): Boolean {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val typing = lines.any { line ->
            before.any { it.length >= MIN_PREFIX_LENGTH && line.length > it.length && line.startsWith(it) }
        }
        before = lines
        return typing
    }

    /** Forgets the frame before. */
    fun reset() {
        before = emptyList()
    }
}
