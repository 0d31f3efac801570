package com.bralezo

/**
 * Misread — OCR reads the same word differently from shot to shot. Two words
 * of the same script that lie one edit apart are treated as one word misread
 * two ways, and the more broken (or, failing that, the clearly rarer) reading
 * is folded into the other one. Spelling variants such as case changes or a
 * plural "s" are never folded.
 */
object Misread {

    private const val MIN_WORD = 3          // shorter runs aren't treated as words
    private const val MIN_FREQ_WORD = 6     // equally broken pairs are only judged by frequency at this length
    private const val MIN_RATIO = 3         // and the common reading must occur at least this much more often
    private const val MIN_INTERIOR_CAPS = 2 // shortest interior uppercase run that counts as a break

    /** rare word → the common word it reads as this session. */
    fun scan(lines: List<String>): Map<String, String> {
        val counts = HashMap<String, Int>()
        for (line in lines) wordsOf(line).forEach { counts[it] = (counts[it] ?: 0) + 1 }

        // Deletion neighborhoods: pairs at edit distance ≤ 1 share a delete-one key.
        val buckets = HashMap<String, MutableSet<String>>()
        for (word in counts.keys) {
            buckets.getOrPut(word) { LinkedHashSet() }.add(word)
            for (i in word.indices) {
                buckets.getOrPut(word.removeRange(i, i + 1)) { LinkedHashSet() }.add(word)
            }
        }

        val fold = HashMap<String, String>()
        val foldCount = HashMap<String, Int>()
        for (siblings in buckets.values) {
            if (siblings.size < 2) continue
            val candidates = siblings.toList()
            for (i in candidates.indices) for (j in i + 1 until candidates.size) {
                val a = candidates[i]
                val b = candidates[j]
                if (!differsByOne(a, b) || isSpellingVariant(a, b)) continue
                val ba = brokenness(a)
                val bb = brokenness(b)
                val (rare, common) = when {
                    ba != bb -> if (ba > bb) a to b else b to a
                    minOf(a.length, b.length) < MIN_FREQ_WORD -> continue
                    else -> {
                        val ca = counts[a] ?: 0
                        val cb = counts[b] ?: 0
                        if (ca == cb) continue
                        val (rareAmb, commonAmb) = if (ca < cb) a to b else b to a
                        // The common reading has to clearly outnumber the rare one.
                        if ((counts[commonAmb] ?: 0) < (counts[rareAmb] ?: 0) * MIN_RATIO) continue
                        rareAmb to commonAmb
                    }
                }
                val c = counts[common] ?: 0
                if (c > (foldCount[rare] ?: 0)) { fold[rare] = common; foldCount[rare] = c }
            }
        }
        return fold
    }

    /**
     * The rare→common folds that actually fire on this line, in reading order.
     * Returns what will be folded, not the whole known map.
     */
    fun hits(line: String, found: Map<String, String>): List<Pair<String, String>> {
        if (found.isEmpty()) return emptyList()
        val out = LinkedHashMap<String, String>()
        for (word in wordsOf(line)) {
            val common = found[word] ?: continue
            out[word] = common
        }
        return out.map { it.key to it.value }
    }

    /** Words as runs of one character class; a class change or a separator breaks a word. */
    private fun wordsOf(line: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var kind: Char? = null
        fun flush() {
            if (kind != null && cur.length >= MIN_WORD) out += cur.toString()
            cur.setLength(0)
        }
        for (ch in line) {
            val k = classOf(ch)
            if (k != kind) { flush(); kind = k }
            if (k != null) cur.append(ch)
        }
        flush()
        return out
    }

    /** 'a' = ASCII letters and digits; 'k' = katakana; 'j' = CJK ideographs; null = separator. */
    private fun classOf(c: Char): Char? = when {
        c.isDigit() -> 'a'
        c in 'a'..'z' || c in 'A'..'Z' -> 'a'
        c in '゠'..'ヿ' -> 'k'                            // katakana
        c in '一'..'鿿' -> 'j'                            // CJK ideographs
        else -> null
    }

    /** Uppercase runs that start and end *inside* the word: "PaYPaL", never an initial cap. */
    private fun brokenness(word: String): Int {
        var runs = 0
        var i = 0
        while (i < word.length) {
            if (!word[i].isUpperCase()) { i++; continue }
            val s = i
            while (i < word.length && word[i].isUpperCase()) i++
            if (i - s >= MIN_INTERIOR_CAPS && s > 0 && i < word.length) runs++
        }
        val digits = word.count { it.isDigit() }
        val letters = word.count { it in 'a'..'z' || it in 'A'..'Z' }
        // With digits and letters mixed, every character of the minority kind
        // (digits on a tie) before the last position counts as a break.
        if (digits > 0 && letters > 0) {
            val digitsMinority = digits <= letters
            for (k in 0 until word.length - 1) {
                val a = word[k].isDigit()
                val b = word[k] in 'a'..'z' || word[k] in 'A'..'Z'
                if ((a || b) && a == digitsMinority) runs++
            }
        }
        return runs
    }

    /**
     * Two spellings of the same word rather than a misread: equal ignoring case,
     * the same letters around different digits, or one word plus a trailing
     * "s"/"S", "ー", or "d"/"r" after an "e". These don't fold.
     */
    private fun isSpellingVariant(a: String, b: String): Boolean {
        if (a.lowercase() == b.lowercase()) return true
        if (a.any { it.isDigit() } && b.any { it.isDigit() } && lettersOf(a) == lettersOf(b)) return true
        val shorter = if (a.length < b.length) a else b
        val longer = if (a.length < b.length) b else a
        if (longer.length != shorter.length + 1) return false
        if (!longer.startsWith(shorter)) return false
        val dropped = longer.last()
        return dropped == 's' || dropped == 'S' ||
            ((dropped == 'd' || dropped == 'r') && shorter.endsWith('e')) || dropped == 'ー'
    }

    /** Exactly one substitution, or one insertion/deletion. */
    private fun differsByOne(a: String, b: String): Boolean {
        if (a == b) return false
        return when {
            a.length == b.length -> {
                var diffs = 0
                for (i in a.indices) if (a[i] != b[i]) { if (++diffs > 1) return false }
                diffs == 1
            }
            a.length + 1 == b.length || b.length + 1 == a.length -> {
                val (shorter, longer) = if (a.length < b.length) a to b else b to a
                var i = 0
                while (i < shorter.length && shorter[i] == longer[i]) i++
                shorter.regionMatches(i, longer, i + 1, shorter.length - i)
            }
            else -> false
        }
    }

    private fun lettersOf(word: String) = word.filter { it in 'a'..'z' || it in 'A'..'Z' }
}
