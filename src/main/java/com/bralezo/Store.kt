package com.bralezo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class Store(context: Context) :
    SQLiteOpenHelper(context, "intake.db", null, 9) {

    /** A gap longer than this between two captures ends a contiguous run. */
    private val RUN_GAP_MS = 180_000L

    /** Lookup radius around the seed, shared by the SQL fetch and the walk. */
    private val MAX_REACH_MS = 3_600_000L

    data class Item(
        val id: Long,
        val app: String,
        val capturedAt: Long,
        val text: String,
        val redacted: Boolean,
        val dwellMs: Long = 0,
        val shot: String? = null,
        val heading: String? = null,
        val authored: Boolean = false,
        val source: String = SOURCE_OCR,
        val folder: String = "",
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE items (
              id          INTEGER PRIMARY KEY AUTOINCREMENT,
              app         TEXT    NOT NULL DEFAULT '',
              captured_at INTEGER NOT NULL,
              text        TEXT    NOT NULL,
              text_hash   TEXT    NOT NULL UNIQUE,
              redacted    INTEGER NOT NULL DEFAULT 0,
              dwell_ms    INTEGER NOT NULL DEFAULT 0,
              shot        TEXT,
              heading     TEXT,
              authored    INTEGER NOT NULL DEFAULT 0,
              source      TEXT    NOT NULL DEFAULT 'ocr',
              folder      TEXT    NOT NULL DEFAULT ''
            )"""
        )
        db.execSQL("CREATE INDEX idx_items_time ON items(captured_at)")
        createLinks(db)
    }

    /** One row per unique link, identified by `key`. */
    private fun createLinks(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS links (
              key      TEXT    PRIMARY KEY,
              url      TEXT    NOT NULL,
              title    TEXT,
              note     TEXT,
              folder   TEXT    NOT NULL DEFAULT '',
              saved_at INTEGER NOT NULL
            )"""
        )
    }

    /**
     * Steps are cumulative and run in order. backfillLinks reads source, which step 6 adds, and it
     * needs the links table from createLinks just before it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE items ADD COLUMN redacted INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 3) db.execSQL("ALTER TABLE items ADD COLUMN dwell_ms INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 4) db.execSQL("ALTER TABLE items ADD COLUMN shot TEXT")
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE items ADD COLUMN heading TEXT")
            db.execSQL("ALTER TABLE items ADD COLUMN authored INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE items ADD COLUMN source TEXT NOT NULL DEFAULT 'ocr'")
        }
        if (oldVersion < 7) {
            createLinks(db)
            backfillLinks(db)
        }
        // Guarded: a links table created at step 7 already has the note column.
        if (oldVersion < 8) runCatching { db.execSQL("ALTER TABLE links ADD COLUMN note TEXT") }
        // Guarded like the note above: the column may already exist.
        if (oldVersion < 9) {
            // Fresh installs already have both folder columns from onCreate and createLinks.
            runCatching { db.execSQL("ALTER TABLE items ADD COLUMN folder TEXT NOT NULL DEFAULT ''") }
            runCatching { db.execSQL("ALTER TABLE links ADD COLUMN folder TEXT NOT NULL DEFAULT ''") }
        }
    }

    /** Re-scan already-captured shared text so links captured before v7 still show. */
    private fun backfillLinks(db: SQLiteDatabase) {
        // Rows are collected first so the cursor is closed before insertLink writes.
        val rows = mutableListOf<Pair<Long, String>>()
        db.rawQuery(
            "SELECT captured_at, text FROM items WHERE source = ? ORDER BY captured_at",
            arrayOf(SOURCE_SHARED),
        ).use { c ->
            while (c.moveToNext()) rows += c.getLong(0) to c.getString(1)
        }
        // Oldest first, so with COALESCE the earliest known title is the one kept.
        for ((at, text) in rows) {
            for (saved in Links.from(text, at)) insertLink(db, saved)
        }
    }

    /** Returns the new row id, or -1 if the text is blank or was already captured. */
    fun add(
        app: String,
        capturedAt: Long,
        text: String,
        redacted: Boolean,
        heading: String? = null,
        authored: Boolean = false,
        source: String = SOURCE_OCR,
        folder: String = "",
    ): Long {
        val clean = text.trim()
        if (clean.isEmpty()) return -1
        val values = ContentValues().apply {
            put("app", app)
            put("captured_at", capturedAt)
            put("text", clean)
            // Duplicates are found by this hash of the trimmed text alone, not by app or time.
            // Resending the same text from another app is ignored.
            put("text_hash", sha256(clean))
            put("redacted", if (redacted) 1 else 0)
            heading?.takeIf { it.isNotBlank() }?.let { put("heading", it) }
            put("authored", if (authored) 1 else 0)
            put("source", source)
            // A folder name that normalize rejects files the item as unfiled instead of failing
            // the insert.
            put("folder", Folders.normalize(folder) ?: "")
        }
        // The UNIQUE text_hash makes a repeat a no-op, and CONFLICT_IGNORE reports it as -1 rather
        // than throwing.
        return writableDatabase.insertWithOnConflict(
            "items", null, values, SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /** Add reading time onto an existing item. */
    fun addDwell(id: Long, ms: Long) {
        // Non-positive ids and durations are ignored. Adding in SQL means two calls accumulate
        // without a read between them.
        if (id <= 0 || ms <= 0) return
        writableDatabase.execSQL(
            "UPDATE items SET dwell_ms = dwell_ms + ? WHERE id = ?",
            arrayOf<Any>(ms, id),
        )
    }

    /** Point an already-written item at its screenshot. */
    fun setShot(id: Long, name: String) {
        if (id <= 0) return
        writableDatabase.execSQL("UPDATE items SET shot = ? WHERE id = ?", arrayOf<Any>(name, id))
    }

    /** Screenshot files referenced by items filed into a folder. */
    fun shotNamesInFolders(): Set<String> {
        val set = mutableSetOf<String>()
        readableDatabase.rawQuery(
            "SELECT shot FROM items WHERE shot IS NOT NULL AND folder <> ''", null,
        ).use { c -> while (c.moveToNext()) set.add(c.getString(0)) }
        return set
    }

    fun shotNames(): Set<String> {
        val set = mutableSetOf<String>()
        readableDatabase.rawQuery(
            "SELECT shot FROM items WHERE shot IS NOT NULL", null,
        ).use { c -> while (c.moveToNext()) set.add(c.getString(0)) }
        return set
    }

    /**
     * The [index]-th past session's time span (oldest, newest), counting
     * sessions newest first. Boundaries are computed against the whole log.
     */
    fun sessionRange(index: Int): Pair<Long, Long>? {
        if (index < 0) return null
        // Thirty minutes without a capture splits sessions. Example: captures at minutes 100, 95
        // and 50 give session 0 = (95, 100) and session 1 = (50, 50).
        var current = 0
        var prev = 0L
        var newest = 0L
        readableDatabase.rawQuery(
            "SELECT captured_at FROM items ORDER BY captured_at DESC", null,
        ).use { c ->
            while (c.moveToNext()) {
                val t = c.getLong(0)
                // Zero stands for "no row read yet". This relies on capture times being positive.
                if (prev == 0L) {
                    newest = t
                } else if (prev - t > Stitch.SESSION_GAP_MS) {
                    // Returns as soon as the wanted session closes. Older rows are never read.
                    if (current == index) return prev to newest
                    current++
                    newest = t
                }
                prev = t
            }
        }
        // The oldest session has no gap after it, so it is closed here. This returns null for an
        // empty table or an index past the last session.
        return if (prev != 0L && current == index) prev to newest else null
    }

    /** Oldest first, from [fromMillis]. */
    fun since(fromMillis: Long): List<Item> =
        query(
            "SELECT $COLUMNS FROM items WHERE captured_at >= ? ORDER BY captured_at",
            arrayOf(fromMillis.toString()),
        )

    /** Composable filter over items; see [Query]. */
    fun pick(
        from: Long = 0,
        to: Long = 0,
        app: String? = null,
        term: String? = null,
        minDwellMs: Long = 0,
        source: String? = null,
        limit: Int = 0,
    ): List<Item> {
        // Query builds the SQL and its bound arguments together. The args must stay in the order
        // its placeholders appear.
        val q = Query.pick(COLUMNS, from, to, app, term, minDwellMs, source, limit)
        return query(q.text, q.args.toTypedArray())
    }

    /** Newest first; the term is escaped for LIKE so it matches literally. */
    fun search(term: String, limit: Int = 50): List<Item> =
        query(
            "SELECT $COLUMNS FROM items " +
                "WHERE text LIKE ? ESCAPE '\\' ORDER BY captured_at DESC LIMIT ?",
            arrayOf("%${Query.escapeLike(term)}%", limit.toString()),
        )

    /** Dwell ms per app since [fromMillis], biggest first. */
    fun appTime(fromMillis: Long): List<AppTime> {
        val out = mutableListOf<AppTime>()
        // Items with an empty app, and apps whose total dwell is zero, are left out.
        readableDatabase.rawQuery(
            "SELECT app, SUM(dwell_ms) AS ms FROM items " +
                "WHERE captured_at >= ? AND app <> '' " +
                "GROUP BY app HAVING ms > 0 ORDER BY ms DESC",
            arrayOf(fromMillis.toString()),
        ).use { c -> while (c.moveToNext()) out += AppTime(c.getString(0), c.getLong(1)) }
        return out
    }

    data class AppTime(val app: String, val millis: Long)

    fun count(): Long = scalar("SELECT COUNT(*) FROM items")

    /**
     * Returns 0 when nothing is at or after fromMillis.
     */
    fun lastCapturedAt(fromMillis: Long): Long =
        readableDatabase.rawQuery(
            "SELECT IFNULL(MAX(captured_at), 0) FROM items WHERE captured_at >= ?",
            arrayOf(fromMillis.toString()),
        ).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    fun approximateBytes(): Long =
        scalar("SELECT COALESCE(SUM(LENGTH(text)), 0) FROM items")

    /** Drop captures older than [days]; zero or less keeps everything. */
    fun purgeOlderThan(days: Int): Int {
        if (days <= 0) return 0
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())
        val deleted = writableDatabase.delete("items", "captured_at < ?", arrayOf(cutoff.toString()))
        // VACUUM rewrites the whole file, so it runs only when rows actually went.
        if (deleted > 0) writableDatabase.execSQL("VACUUM")
        return deleted
    }

    fun deleteByApp(packageName: String): Int {
        val deleted = writableDatabase.delete("items", "app = ?", arrayOf(packageName))
        if (deleted > 0) writableDatabase.execSQL("VACUUM")
        return deleted
    }

    fun wipe() {
        writableDatabase.execSQL("DELETE FROM items")
        // Links go too.
        writableDatabase.execSQL("DELETE FROM links")
        writableDatabase.execSQL("VACUUM")
    }

    /** Pull every URL out of [text]; returns how many were stored. */
    fun saveLinks(text: String, atMillis: Long, folder: String = ""): Int {
        val found = Links.from(text, atMillis)
        if (found.isEmpty()) return 0
        val db = writableDatabase
        val f = Folders.normalize(folder) ?: ""
        found.forEach { insertLink(db, it, f) }
        return found.size
    }

    /**
     * Upsert by `key`. Re-saving the same link bumps it to the top without
     * losing a known title, and `folder` follows the new one unless it is empty.
     */
    private fun insertLink(db: SQLiteDatabase, saved: Links.Saved, folder: String = "") {
        // The upsert never touches note, so re-saving a link keeps its note. MAX keeps an older
        // re-save from pushing a link down.
        db.execSQL(
            """INSERT INTO links (key, url, title, saved_at, folder) VALUES (?, ?, ?, ?, ?)
               ON CONFLICT(key) DO UPDATE SET
                 saved_at = MAX(saved_at, excluded.saved_at),
                 title    = COALESCE(title, excluded.title),
                 folder   = CASE WHEN excluded.folder = '' THEN folder ELSE excluded.folder END""",
            arrayOf<Any?>(saved.key, saved.url, saved.title, saved.atMillis, folder),
        )
    }

    /** Every folder name in use across items and links, most recently used first. */
    fun folders(): List<String> {
        val out = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT folder, MAX(at) FROM (" +
                "SELECT folder, captured_at AS at FROM items WHERE folder <> '' " +
                "UNION ALL " +
                "SELECT folder, saved_at AS at FROM links WHERE folder <> ''" +
                ") GROUP BY folder ORDER BY MAX(at) DESC", null,
        ).use { c -> while (c.moveToNext()) out += c.getString(0) }
        return out
    }

    /** Move the item whose trimmed text equals [text] into [folder]. */
    fun moveToFolder(text: String, folder: String): Boolean {
        // Unlike add, a rejected folder name refuses the move instead of unfiling.
        val f = Folders.normalize(folder) ?: return false
        val clean = text.trim()
        if (clean.isEmpty()) return false
        val values = ContentValues().apply { put("folder", f) }
        // This matches through the same trim and hash as add, so the text must be trimmed the same
        // way to find the row.
        val moved = writableDatabase.update(
            "items", values, "text_hash = ?", arrayOf(sha256(clean))
        )
        return moved > 0
    }

    /**
     * File the contiguous same-app capture run around [atMillis] into [folder].
     * Only unfiled, non-shared items in the run are changed.
     */
    fun folderNearby(app: String, atMillis: Long, folder: String): Int {
        val f = Folders.normalize(folder) ?: return 0
        if (app.isBlank()) return 0
        // BETWEEN is inclusive, so captures exactly at runStart and runEnd are filed.
        val (runStart, runEnd) = contiguousRun(app, atMillis) ?: return 0
        val values = ContentValues().apply { put("folder", f) }
        return writableDatabase.update(
            "items", values,
            "app = ? AND captured_at BETWEEN ? AND ? AND folder = '' AND source != ?",
            arrayOf(app, runStart.toString(), runEnd.toString(), SOURCE_SHARED),
        )
    }

    /**
     * The contiguous same-app capture run around [atMillis] as (start, end),
     * or null when the app has nothing within [MAX_REACH_MS]. A gap wider than
     * [RUN_GAP_MS] breaks the run; the walk goes both ways from the seed.
     */
    private fun contiguousRun(app: String, atMillis: Long): Pair<Long, Long>? {
        val times = mutableListOf<Long>()
        // Only ±MAX_REACH_MS is fetched, so a run is clipped to one hour on each side of the seed
        // even if captures continue past it.
        readableDatabase.rawQuery(
            "SELECT captured_at FROM items " +
                "WHERE app = ? AND captured_at BETWEEN ? AND ? ORDER BY captured_at",
            arrayOf(app, (atMillis - MAX_REACH_MS).toString(), (atMillis + MAX_REACH_MS).toString()),
        ).use { c -> while (c.moveToNext()) times += c.getLong(0) }
        // Non-null whenever the app has any capture in reach, even one outside the run. The
        // caller's update may then match no rows.
        if (times.isEmpty()) return null
        // The walk starts at the seed time itself, so the seed need not be a capture. Example:
        // seed 10:00:00 with captures at 9:57:00, 9:55:00 and 9:50:00 gives runStart 9:55:00. The
        // 3-minute step is not over RUN_GAP_MS, but the 5-minute step is.
        var runStart = atMillis
        // Nearest first going back. A capture more than RUN_GAP_MS from the seed leaves runStart
        // at atMillis, so the run can be just the seed instant.
        for (t in times.filter { it <= atMillis }.sortedDescending()) {
            if (runStart - t > RUN_GAP_MS) break
            runStart = t
        }
        var runEnd = atMillis
        // Already ascending from the SQL ORDER BY, so no re-sort is needed going forward.
        for (t in times.filter { it >= atMillis }) {
            if (t - runEnd > RUN_GAP_MS) break
            runEnd = t
        }
        return runStart to runEnd
    }

    fun inFolder(folder: String): List<Item> {
        val f = Folders.normalize(folder) ?: return emptyList()
        return query(
            "SELECT $COLUMNS FROM items WHERE folder = ? ORDER BY captured_at",
            arrayOf(f),
        )
    }

    fun linksInFolder(folder: String): List<Links.Saved> {
        val f = Folders.normalize(folder) ?: return emptyList()
        return readLinks(
            "SELECT key, url, title, saved_at, note FROM links WHERE folder = ? ORDER BY saved_at DESC",
            arrayOf(f),
        )
    }

    /** Newest first. */
    fun links(limit: Int = 0): List<Links.Saved> =
        readLinks(
            "SELECT key, url, title, saved_at, note FROM links ORDER BY saved_at DESC" +
                if (limit > 0) " LIMIT $limit" else "",
            emptyArray(),
        )

    private fun readLinks(sql: String, args: Array<String>): List<Links.Saved> {
        val out = mutableListOf<Links.Saved>()
        readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                // Columns are read by position: key is 0 and url is 1, the reverse of the
                // constructor's argument order.
                out += Links.Saved(
                    url = c.getString(1),
                    key = c.getString(0),
                    title = if (c.isNull(2)) null else c.getString(2),
                    atMillis = c.getLong(3),
                    note = if (c.isNull(4)) null else c.getString(4),
                )
            }
        }
        return out
    }

    /** Set (blank clears) the note on one link. Returns rows changed. */
    fun setNote(key: String, note: String?): Int {
        val values = ContentValues().apply {
            val clean = note?.trim()
            // A null note, or one that is blank after trimming, is stored as NULL.
            if (clean.isNullOrEmpty()) putNull("note") else put("note", clean)
        }
        return writableDatabase.update("links", values, "key = ?", arrayOf(key))
    }

    fun deleteLink(key: String): Int =
        writableDatabase.delete("links", "key = ?", arrayOf(key))

    private fun query(sql: String, args: Array<String>): List<Item> {
        val out = mutableListOf<Item>()
        readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                // Positions follow COLUMNS. A NULL source or folder falls back to the same
                // defaults the table uses.
                out += Item(
                    id = c.getLong(0),
                    app = c.getString(1),
                    capturedAt = c.getLong(2),
                    text = c.getString(3),
                    redacted = c.getInt(4) != 0,
                    dwellMs = c.getLong(5),
                    shot = if (c.isNull(6)) null else c.getString(6),
                    heading = if (c.isNull(7)) null else c.getString(7),
                    authored = c.getInt(8) != 0,
                    source = if (c.isNull(9)) SOURCE_OCR else c.getString(9),
                    folder = if (c.isNull(10)) "" else c.getString(10),
                )
            }
        }
        return out
    }

    /**
     * Returns 0 if the query yields no row.
     */
    private fun scalar(sql: String): Long =
        readableDatabase.rawQuery(sql, null).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    /** First 16 bytes of the SHA-256 digest, as hex. */
    private fun sha256(s: String): String {
        // toByteArray encodes as UTF-8. Keeping 16 bytes gives a 32-character hex string.
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return bytes.take(16).joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** The column list every item query reads, in the order [query] parses it. */
        private const val COLUMNS =
            "id, app, captured_at, text, redacted, dwell_ms, shot, heading, authored, source, folder"

        /** How a row entered: read off the screen, shared in, or read from the accessibility tree. */
        const val SOURCE_OCR = "ocr"
        const val SOURCE_SHARED = "shared"
        const val SOURCE_TREE = "tree"
    }
}
