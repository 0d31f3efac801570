/*
 * Checks each text tool through its public entry point with plain JUnit, comparing whole outputs
 * (lists, maps, sets) so any change in order, merging or dropping fails a test. Most tests build
 * their own inputs, and the clean and garbled sentence fields are shared by the stitch tests. One
 * test changes LineFilter's own-notice list, which is global, and puts back an empty one in a
 * finally block. The license test reads Licensing's private PUBLIC_KEY by reflection and makes no
 * key of its own.
 */
package com.bralezo

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 10: the text tools, each through its own entry point. Pure logic, so plain JUnit. */
class TextToolsTest {

    private val clean = "Your order has shipped and arrives Friday"
    private val garbled = "Yo#r ord#r h#s sh#pped and arr#ves Fr#day"   // folds too far from clean for sameLine

    @Test fun stitchWeavesKeepingCleanReadings() {
        // The second piece adds no new lines: its PayPal line replaces the first piece's "PaYPaL"
        // reading and its clean sentence replaces the garbled one, giving merged = 2, and the
        // 09:05 piece gets no anchor.
        val woven = Stitch.weave(listOf(
            Stitch.Piece("09:00", "PaYPaL sent you 25 dollars today\n$garbled"),
            Stitch.Piece("09:05", "PayPal sent you 25 dollars today\n\n$clean"),
            Stitch.Piece("09:06", "Thanks for shopping with us\n\nSee you soon", heading = "Mail"),
        ))
        assertEquals(listOf("PayPal sent you 25 dollars today", clean, "Thanks for shopping with us", "See you soon"), woven.lines)
        assertEquals(2, woven.merged)
        assertEquals(listOf(Stitch.Anchor(0, "09:00"), Stitch.Anchor(2, "09:06", heading = "Mail")), woven.anchors)
        // 0 and 2 are where pieces begin, and 3 follows the blank line inside the third piece.
        assertEquals(setOf(0, 2, 3), woven.starts)
        assertTrue(Stitch.sameLine("Hello World!", "hello world"))
        val gap = Stitch.SESSION_GAP_MS
        // With gap G, the times 0 and G differ by exactly G and stay together, while 2G+1 is G+1
        // after G and opens a second group.
        assertEquals(listOf(listOf(0L, gap), listOf(2 * gap + 1)), Stitch.group(listOf(0L, gap, 2 * gap + 1)) { it })
        assertEquals(emptyList<List<Long>>(), Stitch.group(emptyList<Long>()) { it })
    }

    @Test fun stitchRules() {
        assertFalse(Stitch.sameLine("see rep.1-33 for details", "see rep.1-8 for details"))   // digits must agree
        assertFalse(Stitch.sameLine("hello", "helloo"))                                         // short keys: exact only
        // Two clean readings are never twins, however close.
        assertEquals(2, Stitch.weave(listOf(Stitch.Piece("1", "$clean\n${garbled.replace("#", "")}"))).lines.size)
        // Only the last 40 kept lines are searched for a repeat.
        val lines = (0..40).map { "Distinct line number $it" } + "Distinct line number 0" + "Distinct line number 5"
        val woven = Stitch.weave(listOf(Stitch.Piece("1", lines.joinToString("\n"))))
        assertEquals(42, woven.lines.size)
        assertEquals(1, woven.merged)
    }

    @Test fun sessionsOf() {
        val min = 60_000L
        // The input is unsorted on purpose. Sorted it reads 0 a, 1 a, 5 b, 20 a, 51 c (minutes).
        // The 15-minute gap stays in one session and the 31-minute gap opens a new one. The two
        // adjacent "a" items form one run, so the flow reads a, b, a.
        val items = listOf(5 * min to "b", 0L to "a", min to "a", 20 * min to "a", 51 * min to "c")
        val sessions = Sessions.of(items, { it.first }, { it.second })
        assertEquals(listOf(listOf("a", "b", "a"), listOf("c")), sessions.map { it.flow })
        assertEquals(listOf(0L to "a", min to "a"), sessions[0].runs[0].items)
        assertEquals(items.sortedBy { it.first }.take(4), sessions[0].items)
    }

    @Test fun sectionsSplit() {
        val lines = listOf("Intro text", "alice · 3h", "Great post", "Posted 6 days ago", "Nice one", "Tokyo trip")
        // "alice · 3h" and "Posted 6 days ago" start sections as time headers, and breakBefore
        // forces a further cut before index 5.
        assertEquals(
            listOf(listOf("Intro text"), listOf("alice · 3h", "Great post"), listOf("Posted 6 days ago", "Nice one"), listOf("Tokyo trip")),
            Sections.split(lines, breakBefore = setOf(5)),
        )
    }

    @Test fun sectionsHeaderRules() {
        val notHeaders = listOf(
            "Body", "大丈夫です1日前", "Left 2 days ago!", "I waited 3 days.",
            "3h " + "x".repeat(60),                                  // a long line needs 前 or ago
            "y".repeat(33) + " 2 days ago " + "z".repeat(30),        // time too far in
        )
        // No line qualifies as a header, so the whole list stays one section.
        assertEquals(1, Sections.split(notHeaders).size)
        // A long line still counts as a header when "ago" follows a time at its very start.
        assertEquals(2, Sections.split(listOf("Body", "2 days ago " + "w".repeat(60))).size)
    }

    @Test fun screenTextPrepare() {
        val blocks = listOf(
            listOf("This is a", "long title", "u/someone", "Hello world.", "Show more"),
            listOf("This is a long title."), listOf("iPhone 発売日が決定"), listOf("iPhone 発売"), listOf("Yes"), listOf("Big red dog"),
        )
        // "This is a" and "long title" are joined and "Show more" is dropped. The later "This is a
        // long title." and "Yes" are also dropped, and of the two iPhone blocks only the shorter
        // one is kept.
        assertEquals(listOf("This is a long title", "u/someone", "Hello world.", "iPhone 発売", "Big red dog"), ScreenText.prepare(blocks))
    }

    @Test fun misreadScanAndHits() {
        val found = Misread.scan(listOf("Telegram update", "Te1egram is out"))
        assertEquals(mapOf("Te1egram" to "Telegram"), found)
        // hits finds a misread in running text by the map that scan returned.
        assertEquals(listOf("Te1egram" to "Telegram"), Misread.hits("Open Te1egram now", found))
    }

    @Test fun misreadRules() {
        // Equally broken readings fold only at 6+ letters and 3 times as common; spelling variants never.
        val words = listOf("Toyota" to "Toyoda", "Honda" to "Hondo", "Camera" to "Cameras", "Google" to "GoogLe")
            .flatMap { (common, rare) -> List(3) { common } + rare } + "Nissan" + "Nissan" + "Nisman"
        // Each misspelling appears once and its common form three times. Only Toyoda gets through:
        // Hondo is too short, Cameras and GoogLe are variants, and Nisman's two Nissans fall short
        // of the ratio.
        assertEquals(mapOf("Toyoda" to "Toyota"), Misread.scan(words))
    }

    @Test fun links() {
        val url = "https://Example.com/Path?b=2&utm_source=x&a=1#top"
        // The scheme, the fragment and utm_source go, the host is lowercased, the path keeps its
        // case, and the query is sorted.
        assertEquals(listOf(Links.Saved(url, "example.com/Path?a=1&b=2", "Read this", 7)), Links.from("Read this $url", 7))
        assertEquals("a.com/p?id=1", Links.canonical("a.com/p?id=1&utm_source=x"))
        assertEquals("a.com/p", Links.canonical("http://a.com/p?fbclid=y"))
        val a = Links.Saved("https://a.com/p", "a.com/p", "Title", 1)
        val b = a.copy(url = "http://a.com/p#x", title = null, atMillis = 5)
        val c = Links.Saved("https://b.com/q", "b.com/q", null, 3)
        // a and b share a canonical form, so one entry remains. It carries b's url and time and
        // a's title, because b has none.
        assertEquals(listOf(b.copy(title = "Title"), c), Links.merge(listOf(a, c, b)))
        // A label is the note, if any, on its own line above the title, or above the url when
        // there is no title.
        assertEquals("Note\nTitle", Links.label(a.copy(note = "Note")))
        assertEquals("Note\nhttps://b.com/q", Links.label(c.copy(note = "Note")))
        assertEquals("Title", Links.label(a))
        assertEquals("https://b.com/q", Links.label(c))
    }

    @Test fun pageStatsNeverQuotesGarbledLine() {
        val clean = "Gas now costs 180円 per litre in Tokyo"
        val lines = listOf("Ga#s now costs 180円 per litre in Tokyo", clean)
        // The stray "#" makes the first line unreadable, so neither facts nor topics may quote it,
        // even though its words match the clean line.
        assertEquals(listOf(clean), PageStats.facts(lines))
        assertEquals(listOf(clean), PageStats.topics(lines).flatMap { it.lines })
    }

    @Test fun readableRulesAsPageStatsQuotes() {
        val lines = listOf(
            "PaYPaL fees rose 3% this year",             // interior capital run
            "iPhone and PayPal fees rose 5% in May",     // initial and single capitals are no break
            "価格は「1,200円」（税込）、送料無料です",       // Japanese punctuation between letters is no break
            "-- -- 40% -- :: -- --",                     // too few meaningful characters
        )
        // Only the middle two lines pass. The first has an interior capital run and the last has
        // too little text.
        assertEquals(lines.subList(1, 3), PageStats.facts(lines))
    }

    @Test fun lineFilterWithOwnNotices() {
        // The short notice "Hi" is ignored, and the long one is matched inside a longer line with
        // a leading bullet.
        LineFilter.setOwnNotices(listOf("Recording paused — tap to resume", "Hi"))
        try {
            assertFalse(LineFilter.isContentful("● Recording paused — tap to resume now"))
            assertTrue(LineFilter.isOwnNotice("● Recording paused — tap to resume now"))
            assertFalse(LineFilter.isOwnNotice("Hi there, welcome back"))   // short notices are not kept
            assertTrue(LineFilter.isContentful("Hi there, welcome back"))
        } finally {
            LineFilter.setOwnNotices(emptyList())
        }
    }

    @Test fun lineFilterRules() {
        val rejected = listOf("a", "Notifications", "Home / Search", "12:30 85%", "1,234 views · 56 comments", "Big red dog")
        val accepted = listOf(
            "今日", "ひらがな", "Привет", "Sign up for free", "Elevator Pitch",
            "12:30 からの会議を始めます", "Battery at 85% so charge it before the trip", "Like / Share / Follow / Search",
        )
        assertEquals(emptyList<String>(), rejected.filter(LineFilter::isContentful))
        assertEquals(accepted, accepted.filter(LineFilter::isContentful))
    }

    @Test fun lineRules() {
        // " a " is trimmed to "a", which parse rejects while keeping 広告 and PR. Blank lines are
        // skipped.
        val rules = LineRules(LineRules.parse("広告\n a \n\nPR"), LineRules.parse("news"))
        assertEquals(listOf("a"), LineRules.rejected("広告\n a \n\nPR"))
        assertTrue(rules.keeps("Breaking NEWS today"))
        // "P.R." matches the drop word PR, which outweighs the keep word in the same line.
        assertFalse(rules.keeps("P.R. news of the day"))     // drop wins over keep
        assertFalse(rules.keeps("Weather today"))            // keep words set, none mentioned
        // With no keep words, every line that no drop word hits is kept.
        assertTrue(LineRules(LineRules.parse("a\n広告")).keeps("Weather today"))
    }

    @Test fun seenLines() {
        val seen = SeenLines(capacity = 2)
        // "first  LINE!" folds to the same key as "First line" and is removed, but "x" is too
        // short for a key and passes both times.
        assertEquals(listOf("First line", "x", "x", "Second line"), seen.fresh(listOf("First line", "first  LINE!", "x", "x", "Second line")))
        seen.commit(listOf("First line", "Second line", "Third line"))
        assertEquals(2, seen.size)
        // Capacity 2 keeps only the last two committed lines, so "First line" counts as fresh
        // again.
        assertEquals(listOf("First line"), seen.fresh(listOf("First line", "Third line")))   // the oldest was forgotten
    }

    @Test fun textKey() {
        // Full-width letters become ASCII, case is lowered, "1" reads as "l", punctuation and
        // spaces go, and small kana become full-size.
        assertEquals("helloworldちよつと", TextKey.fold("Ｈｅｌｌｏ, Wor1d! ちょっと"))
        assertEquals("llo", TextKey.fold("I|0"))
        assertEquals(null, TextKey.of("x!"))
        // Keys are cut to 24 characters, and a key with too few letters is null.
        assertEquals(24, TextKey.of("a".repeat(30))!!.length)
    }

    @Test fun shade() {
        assertTrue(Shade.looksLikeNotificationShade(listOf("Wi-Fi", "Bluetooth", "Flashl")))
        assertTrue(Shade.looksLikeNotificationShade(listOf("インターネット", "機内モード", "LINE 3件")))
        // A line reading as ordinary content spoils the match even when the other labels fit.
        assertFalse(Shade.looksLikeNotificationShade(listOf("Wi-Fi", "Bluetooth", "Bluetooth speakers on sale")))
    }

    @Test fun sensitiveScreen() {
        assertTrue(SensitiveScreen.matches("Sign In to continue"))
        assertTrue(SensitiveScreen.matches("ﾊﾟｽﾜｰﾄﾞを入力"))
        assertFalse(SensitiveScreen.matches("Weather in Tokyo"))
    }

    /** Malformed and BadSignature against this build's own public key; no key is made or signed. */
    @Test fun licenseCheck() {
        val publicKey = Licensing::class.java.getDeclaredField("PUBLIC_KEY").apply { isAccessible = true }.get(null) as String
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        // Each check runs against this build's public key with a fixed day number.
        fun check(key: String) = License.check(key, 20260811, publicKey)
        val sig = b64("not a signature")
        // Each entry breaks one rule: empty, no dot, missing or extra part, unreadable base64,
        // wrong version, blank order, a short date, or an extra field.
        val malformed = listOf(
            "", "abc", ".$sig", "${b64("v1|o|20991231")}.", "!!.$sig", "${b64("v1|o|20991231")}.$sig.x",
            "${b64("v2|o|20991231")}.$sig", "${b64("v1| |20991231")}.$sig", "${b64("v1|o|1999")}.$sig", "${b64("v1|o|p|20991231")}.$sig",
        )
        assertEquals(malformed.map { License.Result.Malformed }, malformed.map(::check))
        // A newline before the signature does not make the key malformed. The check reaches the
        // signature, which fails.
        assertEquals(License.Result.BadSignature, check("${b64("v1|order-1|20991231")}.\n$sig"))
    }
}
