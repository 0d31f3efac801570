package com.bralezo

/**
 * Links — pull http(s) URLs out of text and normalize them into a single
 * canonical form so the same page saves once no matter which tracking
 * params rode along.
 */
object Links {

    // Permissive but safe: stop at whitespace, quotes, angle brackets, and CJK
    // or full-width closing brackets people paste around URLs.
    private val URL_IN_TEXT = Regex("https?://[^\\s<>\"'）」】]+", RegexOption.IGNORE_CASE)
    private const val MIN_URL = 12          // shorter matches are rejected as slivers
    private const val MIN_TITLE = 2         // a 1-char "title" is noise, not a title
    private val TRAILING = charArrayOf()

    /** Tracking params worth stripping; everything else is left alone. */
    private val TRACKING = listOf(
        "utm_source", "utm_medium", "utm_campaign", "", "utm_content",
        "", "fbclid", "gclid", "igshid", "igsh", "", "",
        "ref_src", "ref_url", "", "share_id", "",
        "yclid", "msclkid",
    )

    data class Saved(val url: String, val key: String, val title: String?, val atMillis: Long, val note: String? = null)

    /** One entry per URL found; the text left once the URLs are blanked out becomes their shared title. */
    fun from(text: String, atMillis: Long): List<Saved> {
        val urls = urlsIn(text)
        if (urls.isEmpty()) return emptyList()
        val rest = urls.fold(text) { acc, url -> acc.replace(url, " ") }
            .trim()
            .trim(*charArrayOf())
            .trim()
        val onePerUrlTitle = rest.takeIf { it.isNotBlank() && it.length >= MIN_TITLE }
        return urls.map { Saved(it, canonical(it), onePerUrlTitle, atMillis) }
    }

    /** Every distinct URL found in raw text, in order of appearance. */
    fun urlsIn(text: String): List<String> =
        URL_IN_TEXT.findAll(text).map { it.value.trimEnd(*TRAILING) }
            .filter { it.length >= MIN_URL }
            .distinct()
            .toList()

    /** Scheme/case/fragment/tracking-param normalization. Paths and query-kept params preserved. */
    fun canonical(url: String): String {
        var u = url.trim().removePrefix("https://").removePrefix("http://").removePrefix("")
        // split off the fragment (#...)
        val hash = u.indexOf('#')
        if (hash >= 0) u = u.substring(0, hash)
        // strip tracking params; keep the rest of the query, sorted
        val q = u.indexOf('?')
        if (q >= 0) {
            val base = u.substring(0, q)
            val kept = u.substring(q + 1).split('&').filter { it.isNotBlank() }
                .filter { pair -> TRACKING.none { pair.startsWith("$it=") || pair == it } }
            u = base + if (kept.isEmpty()) "" else "?" + kept.sorted().joinToString("&")
        }
        // lowercase only the host part; the path's case is preserved
        val slash = u.indexOf('/')
        val host = if (slash >= 0) u.substring(0, slash).lowercase() else u.lowercase()
        val path = if (slash >= 0) u.substring(slash) else ""
        return (host + path).trimEnd(*charArrayOf())
    }

    /** A captured note becomes the label, with the title (or else the URL) as a second line. */
    fun label(s: Saved): String =
        when {
            s.note != null && s.title != null -> s.note + "\n" + s.title
            s.note != null -> s.note + "\n" + s.url
            else -> s.title ?: s.url
        }

    /**
     * Same canonical URL saved twice: keep the latest moment and prefer the
     * title already known; newest first.
     */
    fun merge(saved: List<Saved>): List<Saved> =
        saved.fold(LinkedHashMap<String, Saved>()) { acc, s ->
            val prev = acc[s.key]
            acc[s.key] = if (prev == null) s else s.copy(atMillis = maxOf(prev.atMillis, s.atMillis), title = prev.title ?: s.title)
            acc
        }.values.sortedByDescending { it.atMillis }
}
