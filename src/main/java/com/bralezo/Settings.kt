package com.bralezo

import android.content.Context

/**
 * Everything the user can change, kept in one preferences file.
 *
 * Defaults that matter: screenshots are **off**, and ads are filtered out of the recap.
 */
class Settings(context: Context) {

    private val prefs = context.getSharedPreferences("intake", Context.MODE_PRIVATE)

    // --- recording -------------------------------------------------------------------------

    /** Also save screenshots. Default off. */
    var keepScreens: Boolean
        get() = prefs.getBoolean(KEY_KEEP_SHOTS, false)
        set(v) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a later read here already sees the new value.
            prefs.edit().putBoolean(KEY_KEEP_SHOTS, v).apply()
        }

    /** Days of screenshots to keep, clamped to 0..365. Default 7. */
    var shotDays: Int
        get() = prefs.getInt(KEY_SHOT_DAYS, DEFAULT_SHOT_DAYS)
        set(v) {
            // Clamped only on write; unlike intervalSeconds, the getter returns whatever is stored
            // under the key as-is.
            prefs.edit().putInt(KEY_SHOT_DAYS, v.coerceIn(0, 365)).apply()
        }

    /** Seconds between captures, clamped to 1..60 on both read and write. */
    var intervalSeconds: Int
        get() = prefs.getInt(KEY_INTERVAL, DEFAULT_INTERVAL).coerceIn(1, 60)
        set(v) {
            // For example, 0 is saved as 1 and 90 as 60; the getter clamps again, so a stored
            // value outside 1..60 still reads back in range.
            prefs.edit().putInt(KEY_INTERVAL, v.coerceIn(1, 60)).apply()
        }

    /** Days of text to keep, clamped to 0..3650. Default 90. */
    var retentionDays: Int
        get() = prefs.getInt(KEY_RETENTION, DEFAULT_RETENTION)
        set(v) {
            // For example, -5 is saved as 0 and 5000 as 3650; reads are not clamped.
            prefs.edit().putInt(KEY_RETENTION, v.coerceIn(0, 3650)).apply()
        }

    /** Keep text out of the phone's media library. Default off. */
    var hideLibrary: Boolean
        get() = prefs.getBoolean(KEY_HIDE_LIBRARY, false)
        set(v) {
            prefs.edit().putBoolean(KEY_HIDE_LIBRARY, v).apply()
        }

    /**
     * Unlike the other switches, this one is true when the key is absent, so ads are filtered
     * until the user turns it off.
     */
    var filterAds: Boolean
        get() = prefs.getBoolean(KEY_FILTER_ADS, true)
        set(v) {
            prefs.edit().putBoolean(KEY_FILTER_ADS, v).apply()
        }

    /** Words marking lines to drop from the text; parsed into [LineRules]. */
    var dropWords: String
        get() = prefs.getString(KEY_DROP, "") ?: ""
        set(v) {
            prefs.edit().putString(KEY_DROP, v).apply()
        }

    /** Words marking lines to keep; parsed into [LineRules] together with [dropWords]. */
    var keepWords: String
        get() = prefs.getString(KEY_KEEP, "") ?: ""
        set(v) {
            prefs.edit().putString(KEY_KEEP, v).apply()
        }

    /**
     * Both strings are parsed again on every call, so the result always reflects the words
     * currently stored.
     */
    fun lineRules(): LineRules = LineRules(LineRules.parse(dropWords), LineRules.parse(keepWords))

    /** When the current recording session began, in millis since the epoch (0 = never recorded). */
    fun sessionStart(): Long = prefs.getLong(KEY_SESSION_START, 0L)
    fun markSessionStart(atMillis: Long) {
        prefs.edit().putLong(KEY_SESSION_START, atMillis).apply()
    }

    /** When the user took their last handover, in millis since the epoch (0 = never). */
    fun handedOverAt(): Long = prefs.getLong(KEY_HANDED_OVER, 0L)
    fun markHandedOver(atMillis: Long) {
        prefs.edit().putLong(KEY_HANDED_OVER, atMillis).apply()
    }

    /** Whether the one-shot guide has been shown. */
    fun hasSeenGuide(): Boolean = prefs.getBoolean(KEY_GUIDE, false)
    /**
     * One-way flag: nothing in this class sets it back to false.
     */
    fun markGuideSeen() = prefs.edit().putBoolean(KEY_GUIDE, true).apply()

    // --- top-of-list notice ----------------------------------------------------------------

    /** Whether the user has seen the notice. */
    fun hasSeenNotice(): Boolean = prefs.getBoolean(KEY_NOTICE, false)
    fun markNoticeSeen() = prefs.edit().putBoolean(KEY_NOTICE, true).apply()

    // --- when the system ended the session -------------------------------------------------

    /** When recording was last stopped by the system, or 0 if none is pending. */
    fun stoppedBySystemAt(): Long = prefs.getLong(KEY_STOPPED_AT, 0L)

    /** commit(), not apply(): the value is on disk before this returns. */
    fun markStoppedBySystem(atMillis: Long) {
        prefs.edit().putLong(KEY_STOPPED_AT, atMillis).commit()
    }

    /**
     * With the key removed, the getter's default returns 0, which it treats as "none pending".
     */
    fun clearStoppedBySystem() {
        prefs.edit().remove(KEY_STOPPED_AT).apply()
    }

    /** The last folder the user picked. */
    var lastFolder: String
        get() = prefs.getString(KEY_LAST_FOLDER, "") ?: ""
        set(name) = prefs.edit().putString(KEY_LAST_FOLDER, name).apply()

    /**
     * These key strings are the names stored on disk; renaming one makes previously saved values
     * read back as defaults.
     */
    private companion object {
        const val DEFAULT_INTERVAL = 3
        const val DEFAULT_SHOT_DAYS = 7
        const val DEFAULT_RETENTION = 90

        const val KEY_NOTICE = "notice_seen"
        const val KEY_KEEP_SHOTS = "keep_shots"
        const val KEY_SHOT_DAYS = "shot_days"
        const val KEY_INTERVAL = "interval"
        const val KEY_RETENTION = "retention_days"
        const val KEY_HIDE_LIBRARY = "hide_library"
        const val KEY_FILTER_ADS = "filter_ads"
        const val KEY_DROP = "drop_words"
        const val KEY_KEEP = "keep_words"
        const val KEY_SESSION_START = "session_start"
        const val KEY_HANDED_OVER = "handed_over_at"
        const val KEY_GUIDE = "seen_guide"
        const val KEY_STOPPED_AT = "stopped_by_system_at"
        const val KEY_LAST_FOLDER = "last_folder"
    }
}
