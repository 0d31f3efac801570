package com.bralezo

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/** Screenshots kept as files under the app's files dir (shots/). */
object Shots {

    private const val DAY_MS = 86_400_000L

    private fun dir(context: Context) = File(context.filesDir, "shots")

    /**
     * Writes [bitmap] and returns the file name, or null when it could not be written. Automatic
     * shots get their own prefix, so one taken in the same second as a button shot keeps its own file.
     */
    fun save(context: Context, bitmap: Bitmap, stamp: String, auto: Boolean = false, app: String = ""): String? =
        runCatching {
            val name = (if (auto) "auto-" else "shot-") + stamp + (if (app.isEmpty()) "" else "-$app") + ".jpg"
            val file = File(dir(context).apply { mkdirs() }, name)
            val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            name.takeIf { written }
        }.getOrNull()

    /**
     * Deletes expired shots and returns how many: names in [keep] never, names in [flagged] after
     * [retentionDays], all others after [shotDays]. A limit of 0 days keeps its files.
     */
    fun purge(context: Context, flagged: Set<String>, retentionDays: Int, shotDays: Int, keep: Set<String>): Int {
        val now = System.currentTimeMillis()
        return dir(context).listFiles().orEmpty().count { file ->
            val days = if (file.name in flagged) retentionDays else shotDays
            file.name !in keep && days > 0 && now - file.lastModified() > days * DAY_MS && file.delete()
        }
    }
}
