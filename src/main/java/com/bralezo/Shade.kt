package com.bralezo

/**
 * Recognizes the notification shade from its text: quick-settings tile labels and
 * notification counts. All comparisons go through [TextKey.fold].
 */
object Shade {

    /** Longer lines are treated as body text, not tile labels. */
    private const val MAX_TILE_LINE = 16

    /** Tiles needed on their own, or together with at least one notification count. */
    private const val TILES_ALONE = 3
    private const val TILES_WITH_COUNT = 2
    private const val MIN_TILE_MATCH = 4

    private val NOTIFICATION_COUNT = Regex("""\d+\s*件|\d+\s+new\b""", RegexOption.IGNORE_CASE)

    /**
     * Labels that fold to fewer than MIN_TILE_MATCH characters are dropped, since isTile rejects
     * lines that short anyway.
     */
    private val TILES = listOf(
        "インターネット", "Bluetooth", "Wi-Fi", "モバイルデータ",
        "機内モード", "懐中電灯", "サイレント", "自動回転", "画面の自動回転",
        "バッテリーセーバー", "ダークモード", "位置情報", "スクリーンレコード",
        "Internet", "Airplane mode", "Flashlight", "Do Not Disturb",
        "Auto-rotate", "Battery Saver", "Dark theme", "Location",
        "Screen record", "Mobile data", "Hotspot", "Cast",
    ).map(TextKey::fold).filter { it.length >= MIN_TILE_MATCH }

    /** Whether the lines look like the notification shade: enough tile labels, or fewer
     *  along with a notification count. */
    fun looksLikeNotificationShade(lines: List<String>): Boolean {
        var tiles = 0
        var counts = 0
        for (line in lines) {
            val t = line.trim()
            if (t.isEmpty()) continue
            when {
                // A line counted as a tile is never also counted as a notification count.
                isTile(t) -> tiles++
                NOTIFICATION_COUNT.containsMatchIn(t) -> counts++
            }
        }
        // For example, three tiles pass alone; two tiles also need one count line such as "5 new".
        return tiles >= TILES_ALONE || (tiles >= TILES_WITH_COUNT && counts >= 1)
    }

    private fun isTile(line: String): Boolean {
        if (line.length > MAX_TILE_LINE) return false
        val folded = TextKey.fold(line)
        if (folded.length < MIN_TILE_MATCH) return false
        // Prefix match either way: a shortened line matches a longer label, and a label followed
        // by extra text still matches.
        return TILES.any { t ->
            if (folded.length >= t.length) folded.startsWith(t) else t.startsWith(folded)
        }
    }
}
