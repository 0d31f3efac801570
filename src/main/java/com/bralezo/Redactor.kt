package com.bralezo

/** Masks e-mail addresses, phone numbers and long digit runs such as card or account numbers. */
object Redactor {

    private const val MASK = "***"

    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")

    /**
     * Phone, card and account numbers: 8 or more digits, a space or hyphen allowed between them.
     * A leading "+" and a bracketed area code such as "(03)" belong to the number.
     */
    private val NUMBER =
        Regex("(?<!\\d)\\+?(?:\\(\\d{1,4}\\)|\\d)(?:[ -]?(?:\\(\\d{1,4}\\)|\\d)){7,}(?!\\d)")

    fun redact(text: String): String = NUMBER.replace(EMAIL.replace(text, MASK), MASK)

    fun wasRedacted(original: String, redacted: String): Boolean = original != redacted
}
