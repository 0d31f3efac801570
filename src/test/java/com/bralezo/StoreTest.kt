package com.bralezo

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 9: the Store calls, as the program makes them. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {

    private val store by lazy { Store(RuntimeEnvironment.getApplication()) }
    private fun List<Store.Item>.texts() = map { it.text }

    @Test fun searchAndPickFilterWithLiteralTerms() {
        val a = "Save 50% off_sale today"
        val b = "Save 5000 off sale now"
        val c = "Shared note about things"
        val idA = store.add("a", 1000, a, false)
        store.addDwell(store.add("b", 2000, " $b ", false), 500)
        store.add("a", 3000, c, false, source = Store.SOURCE_SHARED)
        store.addDwell(idA, 100)
        assertEquals(-1L, store.add("c", 4000, b, false))
        assertEquals(-1L, store.add("c", 4000, "  ", false))

        assertEquals(listOf(a), store.search("0%").texts())
        assertEquals(listOf(a), store.search("f_s").texts())
        assertEquals(listOf(b), store.search("Save", limit = 1).texts())
        assertEquals(listOf(a, b, c), store.pick().texts())
        assertEquals(listOf(b, c), store.pick(from = 2000).texts())
        assertEquals(listOf(a), store.pick(to = 2000).texts())
        assertEquals(listOf(a, c), store.pick(app = "a").texts())
        assertEquals(listOf(a), store.pick(term = "0%").texts())
        assertEquals(listOf(b), store.pick(minDwellMs = 500).texts())
        assertEquals(listOf(c), store.pick(source = Store.SOURCE_SHARED).texts())
        assertEquals(listOf(a, b), store.pick(limit = 2).texts())
        assertEquals(listOf(c), store.pick(from = 1000, to = 3001, app = "a", term = "note").texts())
    }

    @Test fun sessionsAppTimeAndCounts() {
        val min = 60_000L
        val t = 100 * min
        store.addDwell(store.add("a", t, "first", false), 300)
        store.addDwell(store.add("b", t + min, "second", false), 700)
        store.add("a", t + 32 * min, "third", false)
        store.addDwell(store.add("", t + 33 * min, "fourth", false), 900)

        assertEquals(listOf("second", "third", "fourth"), store.since(t + min).texts())
        assertEquals(t + 32 * min to t + 33 * min, store.sessionRange(0))
        assertEquals(t to t + min, store.sessionRange(1))
        assertNull(store.sessionRange(2))
        assertEquals(listOf(Store.AppTime("b", 700), Store.AppTime("a", 300)), store.appTime(t))
        assertEquals(4L, store.count())
        assertEquals(22L, store.approximateBytes())
        assertEquals(t + 33 * min, store.lastCapturedAt(t))
        assertEquals(0L, store.lastCapturedAt(t + 34 * min))
    }

    @Test fun purgeDeleteByAppAndWipe() {
        val now = System.currentTimeMillis()
        store.add("a", now - 10 * 86_400_000L, "old one", false)
        store.add("a", now, "new one", false)
        store.add("b", now, "other app", false)
        store.saveLinks("https://example.com/page", now)

        assertEquals(0, store.purgeOlderThan(0))
        assertEquals(1, store.purgeOlderThan(7))
        assertEquals(1, store.deleteByApp("b"))
        assertEquals(listOf("new one"), store.pick().texts())
        store.wipe()
        assertEquals(0L, store.count())
        assertTrue(store.links().isEmpty())
    }

    @Test fun linksKeepTitleAndNote() {
        assertEquals(0, store.saveLinks("no link here", 1))
        assertEquals(1, store.saveLinks("Great read https://example.com/a?utm_source=x", 10))
        store.saveLinks("https://example.com/a#top", 20)
        val saved = store.links().single()
        assertEquals(Triple("example.com/a", "Great read", 20L), Triple(saved.key, saved.title, saved.atMillis))

        assertEquals(1, store.setNote(saved.key, " mine "))
        assertEquals("mine", store.links().single().note)
        store.setNote(saved.key, "  ")
        assertNull(store.links().single().note)
        assertEquals(1, store.deleteLink(saved.key))
        assertTrue(store.links().isEmpty())
    }

    @Test fun foldersNormalizeNamesAndRefuseBadOnes() {
        val min = 60_000L
        store.add("a", 10 * min, "filed  on add", false, folder = "  Trip \t 2025 ")
        store.add("a", 11 * min, "unfiled on add", false, folder = "x".repeat(41))
        store.add("b", 20 * min, "run one", false)
        store.add("b", 22 * min, "run two", false)
        store.add("b", 22 * min + 1, "shared in run", false, source = Store.SOURCE_SHARED)
        store.add("b", 30 * min, "after the gap", false)
        store.saveLinks("https://example.com/x", 40 * min, folder = " Trip  2025")

        assertEquals(listOf("filed  on add"), store.inFolder("Trip 2025").texts())
        assertEquals("", store.pick(app = "a").last().folder)
        assertFalse(store.moveToFolder("unfiled on add", " \n "))
        assertFalse(store.moveToFolder("unfiled on add", "y".repeat(41)))
        assertTrue(store.moveToFolder(" unfiled on add ", "y".repeat(40)))
        assertEquals(0, store.folderNearby("b", 21 * min, ""))
        assertEquals(2, store.folderNearby("b", 21 * min, "Work"))
        assertEquals(listOf("run one", "run two"), store.inFolder(" Work ").texts())
        assertTrue(store.inFolder(" ").isEmpty())
        assertEquals(listOf("https://example.com/x"), store.linksInFolder("Trip 2025").map { it.url })
        assertTrue(store.linksInFolder("").isEmpty())
        assertEquals(listOf("Trip 2025", "Work", "y".repeat(40)), store.folders())
    }

    @Test fun upgradeFromVersion6BackfillsLinksOfSharedRows() {
        val app = RuntimeEnvironment.getApplication()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("intake.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL(
                "CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT NOT NULL DEFAULT ''," +
                    " captured_at INTEGER NOT NULL, text TEXT NOT NULL, text_hash TEXT NOT NULL UNIQUE," +
                    " redacted INTEGER NOT NULL DEFAULT 0, dwell_ms INTEGER NOT NULL DEFAULT 0, shot TEXT," +
                    " heading TEXT, authored INTEGER NOT NULL DEFAULT 0, source TEXT NOT NULL DEFAULT 'ocr')"
            )
            db.execSQL("INSERT INTO items (captured_at, text, text_hash, source) VALUES (5, 'Worth reading https://example.org/post', 'h1', 'shared')")
            db.execSQL("INSERT INTO items (captured_at, text, text_hash) VALUES (6, 'On screen https://example.net/other', 'h2')")
            db.version = 6
        }
        assertEquals(listOf("https://example.org/post" to "Worth reading"), store.links().map { it.url to it.title })
        store.add("a", 7, "after upgrade", false, folder = "F")
        assertEquals(listOf("", "", "F"), store.pick().map { it.folder })
        assertEquals(1, store.setNote("example.org/post", "kept"))
    }
}
