package com.bralezo

/**
 * Lines already seen in recent timelines. Bounded, so memory stays flat over a
 * long scroll; comparison is by [TextKey].
 */
class SeenLines(private val capacity: Int = DEFAULT_CAPACITY) {

    /**
     * Insertion order makes the first element the oldest; re-adding a known key does not move it
     * forward.
     */
    private val keys = LinkedHashSet<String>()

    /** Keep only lines not yet seen. Lines without a key always pass.
     *  Repeats inside the batch are suppressed too. */
    fun fresh(lines: List<String>): List<String> {
        val out = ArrayList<String>(lines.size)
        val inBatch = HashSet<String>()
        // fresh does not record anything; keys are remembered only through commit.
        lines.forEach { line ->
            val key = TextKey.of(line)
            when {
                // Keyless lines pass every time, even when repeated.
                key == null -> out += line
                key in keys -> Unit // seen before
                // add returns false for a repeat within the batch, which drops it.
                inBatch.add(key) -> out += line
            }
        }
        return out
    }

    fun commit(lines: List<String>) {
        lines.forEach { TextKey.of(it)?.let(keys::add) }
        trim()
    }

    fun reset() = keys.clear()

    val size: Int get() = keys.size

    // Drops the oldest keys until the capacity is met.
    private fun trim() {
        // Always removes from the head, the earliest-inserted key.
        while (keys.size > capacity) {
            val it = keys.iterator()
            it.next()
            it.remove()
        }
    }

    companion object {
        // Upper bound on keys remembered; the oldest are forgotten first.
        const val DEFAULT_CAPACITY = 1_200

        // Total length of the lines that have a [TextKey].
        fun identifiableLength(lines: List<String>): Int =
            lines.sumOf { if (TextKey.of(it) == null) 0 else it.length }
    }
}
