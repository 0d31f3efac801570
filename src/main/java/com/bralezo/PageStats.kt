package com.bralezo

/**
 * Statistics derived from captured page text: vocabulary, places, links,
 * reactions, quantities and a headline.
 */
object PageStats {

    data class Counted(val key: String, val count: Int)
    /** A piece of vocabulary and the lines that used it. */
    data class Topic(val word: String, val count: Int, val lines: List<String>)
    /** A domain, and whether it was also found in the exact lines.
     *  [exact] false = matched only in the ordinary lines. */
    data class Link(val key: String, val count: Int, val exact: Boolean)
    data class Reaction(val title: String, val up: Int, val comments: Int)

    /**
     * Words never counted as vocabulary: UI chrome and common function words.
     */
    private val STOP_WORDS = setOf(
        // UI chrome
        "コメント", "投稿", "投稿者", "賛成票", "賛成", "替成", "コミュニティ",
        "すべて", "表示", "最初", "編集", "済み", "時間", "分前", "通知",
        "リンク", "クリック", "ログイン", "ダウンロード", "アップデート", "バージョン",
        // Japanese function words and common nouns
        "ある", "する", "いる", "れる", "なる", "ため", "こと", "もの",
        "よう", "そう", "ない", "です", "ます", "から", "まで", "ところ",
        "みたい", "自分", "自体", "場合", "今回", "前回", "以下", "以上",
        "一番", "本当", "最近", "程度", "全部", "一部", "普通", "結局",
        "実際", "感じ", "気持", "他人", "誰か", "何か", "自身",
        // English function words
        "the", "and", "for", "you", "that", "with", "this", "have", "not",
        "are", "was", "but", "can", "all", "your", "our", "their", "they",
        "from", "what", "when", "just", "like", "more", "some", "than",
        "them", "there", "then", "will", "would", "about", "into", "only",
        "over", "since", "while", "during", "after", "before", "under",
        "through", "between", "being", "been", "were", "does", "done",
        "such", "each", "very", "much", "many", "most", "both", "same",
        "other", "another", "every", "where", "which", "whose", "here",
        "should", "could", "because", "these", "those", "them", "also",
        "even", "still",
        // Spanish and French function words
        "que", "los", "las", "del", "una", "por", "para", "con", "como",
        "pero", "más", "mas", "este", "esta", "eso", "sus", "son", "hay",
        "todo", "muy", "sin", "ser", "está", "esta", "lo", "les", "les",
        "des", "une", "dans", "pour", "avec", "sur", "pas", "plus", "est",
        "sont", "être", "etre", "cette", "mais", "vous", "nous", "qui",
        "aux", "par", "son", "ses", "tout", "tous", "comme",
    )

    fun topWords(lines: List<String>, limit: Int = 14): List<Counted> {
        val counts = HashMap<String, Int>()
        for (line in lines) {
            for (raw in WORD.findAll(line).map { it.value }) {
                // Fold case separately: a word counted twice as "AI" and "Ai"
                // is really one word said twice.
                val w = if (raw.first() in 'A'..'z' && raw.any { it in 'A'..'Z' || it in 'a'..'z' })
                    raw.lowercase() else raw
                // The stop list is checked after case folding, so "The" is caught by "the".
                if (w !in STOP_WORDS) counts[w] = (counts[w] ?: 0) + 1
            }
        }
        // Ties are ordered by key, so equal counts always come out in the same order.
        return counts.toTop(limit)
    }

    /**
     * Vocabulary with evidence: each significant word, and the lines that actually
     * used it, best-matching lines first.
     */
    fun topics(lines: List<String>, words: List<Counted> = topWords(lines), topicCount: Int = 5, perTopic: Int = 3): List<Topic> {
        if (words.isEmpty()) return emptyList()
        // The whole vocabulary, not just the first topicCount words, ranks lines. Each vocabulary
        // word a line contains adds VOCAB_WEIGHT (6) to its score(): a line with 2 such words and
        // a score of 20 ranks at 32.
        val vocab = words.map { it.key }.toSet()
        // Shared by all topics. The dedupe check runs after the sort and before take(perTopic), so
        // only lines actually quoted are marked. Lines past the cut stay free for later topics.
        val seen = HashSet<String>()
        return words.take(topicCount).mapNotNull { w ->
            val used = lines.asSequence()
                .filter(::canQuote)
                .filter { it.contains(w.key, ignoreCase = true) }
                .sortedByDescending { l -> vocab.count { l.contains(it, ignoreCase = true) } * VOCAB_WEIGHT + l.score() }
                // A line quoted under one topic isn't quoted again.
                .filter { seen.add(TextKey.fold(it).take(QUOTE_DEDUPE_LENGTH)) }
                .take(perTopic).toList()
            // A word with no quotable line is dropped, so fewer than topicCount topics may come
            // back.
            if (used.isEmpty()) null else Topic(w.key, w.count, used)
        }
    }

    /**
     * Bounds are inclusive: 12 to 110 characters.
     */
    private fun canQuote(l: String): Boolean =
        l.length in MIN_QUOTE_LENGTH..MAX_QUOTE_LENGTH &&
            !LineFilter.isUiLabel(l) && !LineFilter.looksLikeMetrics(l) &&
            !REACTION.containsMatchIn(l) && !NOT_A_TITLE.containsMatchIn(l) &&
            !Readable.isGarbled(l) &&
            !l.contains(MARKUP) &&
            !l.contains(URL_HEAVY)

    /**
     * Quotable lines carrying a quantity — a number with a unit or currency
     * attached to it.
     */
    fun facts(lines: List<String>, limit: Int = 8): List<String> {
        val seenText = HashSet<String>()
        // A line must pass both sets. Its text key is recorded even when its figures are a repeat.
        // Only digits form a signature, so "1,200円" and "1200ドル" both read as "1200" and only the
        // first is kept.
        val seenFigures = HashSet<String>()
        return lines.asSequence()
            .filter(::canQuote)
            .filter { QUANTITY.containsMatchIn(it) }
            // Skip lines already seen, and lines restating the same figures.
            .filter { seenText.add(TextKey.fold(it).take(QUOTE_DEDUPE_LENGTH)) }
            .filter { seenFigures.add(quantitySignature(it)) }
            .take(limit)
            .toList()
    }

    /**
     * The digits of each quantity in a line, sorted and joined, so two lines
     * stating the same figures share a signature and read as one.
     */
    private fun quantitySignature(line: String): String =
        QUANTITY.findAll(line)
            .map { m -> m.value.filter { it.isDigit() } }
            .filter { it.isNotEmpty() }
            .toSortedSet()
            .joinToString(",")

    /**
     * The line worth saying before anything else.
     *
     * Not simply the first line: among the first few lines that read like a title
     * rather than UI chrome, figures or a link, take the best-scored one.
     */
    fun headline(text: String): String? =
        text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(HEADLINE_SCAN_DEPTH)
            .filter { it.length in MIN_HEADLINE_LENGTH..MAX_QUOTE_LENGTH }
            .filter { !LineFilter.isUiLabel(it) && !LineFilter.looksLikeMetrics(it) }
            .filter { !REACTION.containsMatchIn(it) && !NOT_A_TITLE.containsMatchIn(it) }
            .filter { l -> l.count { it.isDigit() } * 3 <= l.length }
            .filter { !it.startsWith("http") }
            .toList()
            .ifEmpty { null }
            ?.take(HEADLINE_PICK_FROM)
            ?.maxByOrNull { it.score() }

    /** Highest wins: meaningful letters, plus a bonus for not opening on hiragana
     *  and another for ending on sentence punctuation. */
    internal fun String.score(): Int {
        val letters = meaningful(this)
        val weighted = if (first() in '\u3041'..'\u3093') letters else letters + HEAD_START_BONUS
        return weighted + if (last() in SENTENCE_END) HEAD_END_BONUS else 0
    }

    /**
     * Kanji, kana (including ー) and ASCII letters count. Digits, punctuation and full-width Latin
     * do not.
     */
    private fun meaningful(s: String): Int =
        s.count { it in '\u4e00'..'\u9fff' || it in '\u3040'..'\u30ff' || it in 'A'..'Z' || it in 'a'..'z' }

    /**
     * Subreddits named in the page ("r/name"), counted case-insensitively.
     */
    fun places(lines: List<String>, limit: Int = 10): List<Counted> {
        val counts = HashMap<String, Int>()
        for (line in lines) {
            for (m in PLACE.findAll(line)) {
                // Group 1 is the name after "r/", at least 3 characters. The \b skips matches such
                // as "bar/xyz".
                val name = m.groupValues[1].lowercase()          // "r/X" and "r/x" are one place
                counts[name] = (counts[name] ?: 0) + 1
            }
        }
        return counts.toTop(limit)
    }

    /** Domains named in the page, most frequent first. */
    fun links(lines: List<String>, limit: Int = 10): List<Counted> =
        linksWithCertainty(lines, emptyList(), limit).map { Counted(it.key, it.count) }

    /**
     * Links, flagged by how certain we are they're real.
     *
     * Domains found in [exactLines] are exact; their further mentions in [lines]
     * add to their count. Domains found only in [lines] are reported as vague,
     * filling whatever room the exact ones leave under [limit].
     */
    fun linksWithCertainty(lines: List<String>, exactLines: List<String>, limit: Int = 10): List<Link> {
        // Exact domains are counted first so that later mentions in [lines] can add to them
        // instead of opening a vague entry.
        val exact = HashMap<String, Int>()
        for (d in exactLines.asSequence()
            .flatMap { DOMAIN.findAll(it).map { m -> m.value.lowercase().removePrefix("www.") } }) {
            exact[d] = (exact[d] ?: 0) + 1
        }
        val vague = HashMap<String, Int>()
        for (d in lines.asSequence()
            .flatMap { DOMAIN.findAll(it).map { m -> m.value.lowercase().removePrefix("www.") } }) {
            // A domain already in [exact] never appears among the vague ones.
            if (exact.containsKey(d)) exact[d] = exact[d]!! + 1 else vague[d] = (vague[d] ?: 0) + 1
        }
        val exactTop = exact.toTop(limit).map { Link(it.key, it.count, true) }
        // exactTop holds at most limit entries, so vague fills the rest. With a limit of 10 and 7
        // exact domains, up to 3 vague ones follow.
        return exactTop +
               vague.toTop(limit - exactTop.size).map { Link(it.key, it.count, false) }
    }

    /** Posts paired with the vote and comment counts printed below their titles. */
    fun reactions(lines: List<String>, limit: Int = 12): List<Reaction> =
        lines.indices.mapNotNull { i ->
            val m = REACTION.find(lines[i]) ?: return@mapNotNull null
            // Thousands commas are removed first. A count that does not fit an Int drops the whole
            // bar.
            val up = m.groupValues[1].replace(",", "").toIntOrNull() ?: return@mapNotNull null
            val comments = m.groupValues[2].replace(",", "").toIntOrNull() ?: return@mapNotNull null
            // A bar with no title within the three lines above is dropped. Sorting comes before
            // distinctBy, which keeps the first copy, so a repeated post keeps its highest up +
            // comments.
            titleAbove(lines, i)?.let { Reaction(it, up, comments) }
        }
        .sortedByDescending { it.up + it.comments }
        .distinctBy { TextKey.fold(it.title).take(18) }      // one post, however often it's shown
        .take(limit)

    /** Counts per hour of day; hours outside 0..23 are ignored. */
    fun byHour(hours: List<Int>): IntArray =
        IntArray(24) { h -> hours.count { it == h } }

    private const val HEADLINE_SCAN_DEPTH = 8
    private const val HEADLINE_PICK_FROM = 4
    /**
     * Lower than MIN_QUOTE_LENGTH, so a short title can still be a headline.
     */
    private const val MIN_HEADLINE_LENGTH = 8
    private const val HEAD_START_BONUS = 12
    private const val HEAD_END_BONUS = 6
    private const val MIN_TITLE_LENGTH = 10
    private const val MIN_QUOTE_LENGTH = 12
    /**
     * Also the upper bound for headlines.
     */
    private const val MAX_QUOTE_LENGTH = 110
    private const val VOCAB_WEIGHT = 6
    private const val QUOTE_DEDUPE_LENGTH = 16

    // Markup fragments: bracket runs, closing tags, JSON braces.
    private val MARKUP = Regex("[\\[\\]{}<>]{2,}|</[a-z]|\\{\"|\"\\}")
    private val URL_HEAVY = Regex("https?://|\\bwww\\.", RegexOption.IGNORE_CASE)

    // What ends a sentence. A headline that stops mid-word has not said
    // what it meant to say.
    private val SENTENCE_END = setOf(
        '。', '？', '?', '！', '!', '.', '」', '】',
    )

    // A quantity anchors a fact: a number with something attached. Bare numbers
    // ("12") are as likely counters at rest as meters.
    private val QUANTITY = Regex("[\\d,.]+\\s*(円|ドル|%|％|[GMT]B|万|億|千|人|倍)|[$￥]\\s?[\\d,.]+")

    // Word tokenization without a morphological dictionary: words are taken as the
    // script gives them — kanji runs, katakana words, and Latin words.
    // It counts instances and makes no reading claims.
    private val WORD = Regex("[一-鿿]{2,}|[ァ-ヶー]{3,}|[A-Za-z][A-Za-z0-9_.-]{3,}")
    private val PLACE = Regex("\\br/([A-Za-z0-9_]{3,})")

    private val DOMAIN = Regex("\\b(?:[a-z0-9][a-z0-9-]*\\.)+(?:com|ai|io|app|org|net|dev|xyz|jp|me|co)\\b", RegexOption.IGNORE_CASE)
    // A reaction bar:  "1,335 件の賛成票 · 371 件のコメント"
    private val REACTION = Regex("([\\d,]+)\\s*件の[賛替赞]成票[^\\d]{0,6}([\\d,]+)\\s*件のコメント")
    // Lines that are community names, counters, timestamps or rankings rather than titles.
    private val NOT_A_TITLE = Regex("r/[A-Za-z]|件の|[賛替]成|·\\s*\\d+\\s*(日|時間|分|か月|年)|上位\\s*\\d+\\s*%|コメント投稿者|週間訪問者")

    // The nearest of the three lines above that reads as a title.
    private fun titleAbove(lines: List<String>, at: Int): String? =
        lines.subList(maxOf(0, at - 3), at).asReversed().firstOrNull { l ->
            l.length >= MIN_TITLE_LENGTH && !REACTION.containsMatchIn(l) && !NOT_A_TITLE.containsMatchIn(l) &&
                l.count { it.isDigit() } * 3 <= l.length                            // mostly digits = a figure, not a title
        }

    /**
     * Sorted by count descending, then key ascending. The result is then cut to limit.
     */
    private fun HashMap<String, Int>.toTop(limit: Int): List<Counted> =
        entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(limit).map { Counted(it.key, it.value) }
}
