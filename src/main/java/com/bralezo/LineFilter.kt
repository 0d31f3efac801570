package com.bralezo

/**
 * Decides whether a line is contentful feed text (a post), as opposed to
 * interface text — control labels, metric rows, status-bar leakage.
 *
 * Pure logic: unit-testable, no Android dependencies.
 */
object LineFilter {

    // Interface lines this app drew itself are remembered and dropped,
    // even when they would otherwise look like content.

    /**
     * Folded interface strings this app itself put on screen. A line
     * carrying one is never a post.
     */
    @Volatile
    private var ownNotices: List<String> = emptyList()

    /** Below this length a folded notice is too short to trust a substring match. */
    private const val MIN_OWN_NOTICE = 8

    fun setOwnNotices(texts: Collection<String>) {
        // Notices are folded once here, the way isOwnNotice folds lines. Short ones are dropped
        // and duplicates removed. The whole list is swapped at once, so a reader sees either the
        // old list or the new one.
        ownNotices = texts.map { TextKey.fold(it) }.filter { it.length >= MIN_OWN_NOTICE }.distinct()
    }

    /** True when [line] carries a remembered interface string of this app's
     *  own. Containment (not equality): the screen line holds the sentence
     *  the notice is a fragment of. */
    fun isOwnNotice(line: String): Boolean {
        if (ownNotices.isEmpty()) return false
        val folded = TextKey.fold(line)
        if (folded.isEmpty()) return false
        // Containment only: any remembered notice inside the folded line rejects it, wherever it
        // sits.
        return ownNotices.any { folded.contains(it) }
    }

    /** Minimum line length worth evaluating; shorter is chrome or debris. */
    const val MIN_LINE_LENGTH = 2

    /** 2+ CJK ideographs, 3+ kana chars, or a 5+-letter English run. */
    private val CONTENTFUL = Regex("[\\u4E00-\\u9FFF]{2,}|[\\u3040-\\u30FF]{3,}|[A-Za-z]{5,}")
    /**
     * À-ÿ lets accented Latin words form one run: "café" is 4 letters.
     */
    private val WORD_RUN = Regex("[A-Za-zÀ-ÿ]+")
    /**
     * "1,234" is one group and "1.2k" gives "1.2", so "1.2k 56" has two groups.
     */
    private val NUMBER_GROUP = Regex("\\d[\\d,.]*")
    private val BATTERY = Regex("\\d{1,3}\\s*%")
    /**
     * The lookarounds keep "123:45" and "12:345" from counting as clocks. "9:05" counts.
     */
    private val CLOCK = Regex("(?<!\\d)\\d{1,2}:\\d{2}(?!\\d)")

    /** A run this long of letters outside Latin, CJK and kana counts as text. */
    private const val OTHER_SCRIPT_RUN = 3

    /**
     * Lowercased UI labels shown by supported platforms, matched exactly.
     */
    private val UI_LABELS = setOf(
        // Japanese
        "いいね", "返信", "リポスト", "リツイート", "共有", "シェア",
        "フォロー", "フォロー中", "フォローバック", "登録", "登録済み", "保存", "保存済み",
        "もっと見る", "続きを読む", "翻訳を表示", "さらに表示", "ホーム", "検索",
        "通知", "メッセージ", "プロフィール", "設定", "再生", "一時停止",
        "ミュート", "次の動画", "スキップ", "インストール", "おすすめ",
        "フォロー中のみ", "話題", "急上昇", "コミュニティ", "関連するコミュニティ", "作成する", "参加", "参加済み",
        "コメント", "コメントする", "アップ", "ダウン", "並び替え",
        // English
        "like", "reply", "repost", "retweet", "share",
        "follow", "following", "subscribe", "subscribed",
        "save", "saved", "more", "show more",
        "home", "search", "notifications", "messages", "profile", "settings",
        "play", "pause", "mute", "skip",
        "shorts", "reels", "for you", "trending", "install", "sponsored",
        "community", "communities", "create", "join", "joined", "details",
        "upvote", "downvote", "comments", "sort by", "best", "hot", "new", "top"
    )

    /** Largest length at which a line may still be a compound UI label. */
    private const val MAX_UI_LABEL_LENGTH = 20

    /** Largest length at which a line may still be status-bar leakage. */
    private const val MAX_STATUS_BAR_LENGTH = 40

    /** More meaningful characters than this and it is text, not a clock. */
    private const val MAX_STATUS_BAR_MEANINGFUL = 3

    /** Minimum number of word runs of [MIN_WORD_LETTERS] or more letters. */
    private const val MIN_WORDS = 2

    /** Minimum word length counted toward [MIN_WORDS]: "1.2k views" stays out. */
    private const val MIN_WORD_LETTERS = 3

    /** Minimum total letters across all word runs for [looksLikeWords]. */
    private const val MIN_TOTAL_LETTERS = 10

    /**
     * More meaningful characters than this and a count row is a headline.
     */
    private const val NUMERIC_ROW_MEANINGFUL = 4

    /**
     * Only CJK ideographs and kana count; Latin letters never do. "12:30 Battery" scores 0.
     */
    private fun meaningfulCount(line: String) =
        line.count { it in '一'..'鿿' || it in '぀'..'ヿ' }

    private fun hasOtherScriptRun(line: String): Boolean {
        var run = 0
        for (c in line) {
            // Any letter outside ASCII Latin, CJK and kana extends the run, accented Latin such as
            // "é" included. A digit, space or mark resets it.
            if (c.isLetter() && c !in 'A'..'Z' && c !in 'a'..'z'
                && c !in '一'..'鿿' && c !in '぀'..'ヿ')
            {
                run++
                if (run >= OTHER_SCRIPT_RUN) return true
            } else {
                run = 0
            }
        }
        return false
    }

    /**
     * True when [line] holds [MIN_WORDS] or more word runs of [MIN_WORD_LETTERS]
     * or more letters, and its word runs add up to [MIN_TOTAL_LETTERS] or more
     * letters. "Elevator Pitch" passes; "1.2k views" and "Sign up" do not.
     */
    fun looksLikeWords(line: String): Boolean {
        val wordLengths = WORD_RUN.findAll(line)
            .map { it.value.length }.toList()
        val long = wordLengths.count { it >= MIN_WORD_LETTERS }
        if (long < MIN_WORDS) return false
        // The total includes runs shorter than MIN_WORD_LETTERS. "Sign up" fails the count (4, 2).
        // "Elevator Pitch" gives 8 + 5 = 13.
        return wordLengths.sum() >= MIN_TOTAL_LETTERS
    }

    /** Status-bar leakage: a short line with a clock or a battery percentage
     *  and hardly any meaningful text. */
    fun looksLikeStatusBar(line: String): Boolean {
        // The length bound comes first, so a long post that mentions a time is never taken for a
        // status bar.
        if (line.length > MAX_STATUS_BAR_LENGTH) return false
        if (!BATTERY.containsMatchIn(line) && !CLOCK.containsMatchIn(line)) return false
        return meaningfulCount(line) <= MAX_STATUS_BAR_MEANINGFUL
    }

    /** "♥ 1,234  ↻ 56" — a row is metrics when it holds two or more digit
     *  groups and at most [NUMERIC_ROW_MEANINGFUL] meaningful characters. */
    fun looksLikeMetrics(line: String): Boolean =
        NUMBER_GROUP.findAll(line).count() >= 2 && meaningfulCount(line) <= NUMERIC_ROW_MEANINGFUL

    /**
     * True when the line is a UI label. Compounds are tested whole first
     * ("いいね", "フォロー中"); only then do separated chrome lines
     * ("Home / Search") split apart, and every part must be a label.
     * Bounded to short lines so an article that merely quotes "いいね" as
     * content survives.
     */
    fun isUiLabel(line: String): Boolean {
        if (line.length > MAX_UI_LABEL_LENGTH) return false
        // Lowercasing matches "Like" and "LIKE"; Japanese text is unchanged.
        val folded = line.lowercase()
        // The whole line is tested before splitting, so labels with a space such as "show more"
        // and "for you" still match.
        if (folded in UI_LABELS) return true
        val tokens = folded.split(' ', '　', '・', '|', '/').filter { it.isNotEmpty() }
        // Split parts are tested one by one: "home / search" gives "home" and "search", both
        // labels.
        return tokens.size >= 2 && tokens.all { it in UI_LABELS }
    }

    /**
     * Accept-gate: contentful text is a post; debris is not.
     */
    fun isContentful(line: String): Boolean {
        // Every reject test runs before the accept tests, so a line caught by any of them is
        // refused even if it looks contentful.
        if (line.length < MIN_LINE_LENGTH) return false
        if (isOwnNotice(line)) return false
        if (isUiLabel(line)) return false
        if (looksLikeStatusBar(line)) return false
        if (looksLikeMetrics(line)) return false
        return CONTENTFUL.containsMatchIn(line) ||
            hasOtherScriptRun(line) ||
            looksLikeWords(line)
    }
}
