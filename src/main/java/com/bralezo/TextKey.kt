package com.bralezo

import java.text.Normalizer

/**
 * Canonical key for OCR text, so "the same line" can be recognised across
 * glyph noise, case, width and spacing. Punctuation and every other
 * non-alphanumeric character is dropped.
 */
object TextKey {

    /** Small kana folded to their full-size forms, since OCR reads them interchangeably. */
    private val SMALL_KANA = mapOf(
        'ゃ' to 'や', 'ゅ' to 'ゆ', 'ょ' to 'よ', 'っ' to 'つ',
        'ぁ' to 'あ', 'ぃ' to 'い', 'ぅ' to 'う', 'ぇ' to 'え', 'ぉ' to 'お',
        'ャ' to 'ヤ', 'ュ' to 'ユ', 'ョ' to 'ヨ', 'ッ' to 'ツ',
        'ァ' to 'ア', 'ィ' to 'イ', 'ゥ' to 'ウ', 'ェ' to 'エ', 'ォ' to 'オ',
    )
    /** Latin glyphs OCR confuses, folded to one form. */
    private val HOMOGLYPH = mapOf('i' to 'l', '1' to 'l', '|' to 'l', '0' to 'o')

    /**
     * NFKC-normalised, lowercased, small kana and homoglyphs folded, all
     * non-alphanumerics removed.
     */
    fun fold(text: String): String {
        // NFKC turns full-width and half-width forms into standard ones before the maps below see
        // them. Lowercasing first lets 'I' fold to 'l' as well.
        val nfkc = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
        // Homoglyphs are mapped before the filter, so '|' survives as 'l' instead of being
        // dropped.
        return nfkc.map { SMALL_KANA[it] ?: it }
            .map { HOMOGLYPH[it] ?: it }
            .filter { it.isLetterOrDigit() }
            .joinToString("")
    }

    /** Keys shorter than this are too short to identify a line. */
    private const val MIN_KEY_LENGTH = 2

    /** Keys are capped at this length. */
    private const val KEY_LENGTH = 24

    /** Null for anything too short to be a meaningful line. */
    fun of(line: String): String? {
        val k = fold(line)
        // A 30-character key is cut to its first 24. A one-character key gives null.
        return if (k.length >= MIN_KEY_LENGTH) k.take(KEY_LENGTH) else null
    }
}
