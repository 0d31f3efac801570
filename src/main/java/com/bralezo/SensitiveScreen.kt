/*
 * Reports whether a text contains any marker phrase from a fixed list of login, payment and
 * messaging wording, comparing both sides after TextKey.fold.
 */
package com.bralezo

/**
 * Recognises messaging and authentication screens by marker words.
 */
object SensitiveScreen {

    /**
     * Each entry matches as a plain substring, so short words like "トーク" also match inside longer
     * text.
     */
    private val MARKERS = listOf(
        // auth entry
        "パスワード", "password", "パスコード", "暗証番号",
        "ログイン", "sign in", "サインイン",
        "認証コード", "verification code", "ワンタイム",
        "クレジットカード番号", "セキュリティコード", "card number", "cvv",
        // messaging surfaces
        "メッセージリクエスト", "message request",
        "ダイレクトメッセージ", "トーク", "友だち",
        "line oa", "公式アカウントを友だち追加",
        "が写真を送信しました", "が動画を送信しました", "がスタンプを送信しました",
        "既読", "自動で返信しています", "担当者が返信します", "送信済み",
        "リクエスト",
        "あなたのメッセージ",
        "でリアクション",
        "チャット",
        "既読をつけ",
    )

    /**
     * Folded once, on first use, so each matches call folds only its input.
     */
    private val FOLDED_MARKERS by lazy { MARKERS.map { TextKey.fold(it) } }

    /** Match on folded text. */
    fun matches(text: String): Boolean = TextKey.fold(text).let { folded ->
        FOLDED_MARKERS.any { marker -> folded.contains(marker) }
    }
}
