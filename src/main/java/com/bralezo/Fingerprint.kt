package com.bralezo

import android.graphics.Bitmap
import android.graphics.Color

/**
 * A coarse grey-level grid of a frame. Two frames are the same when all but a few cells match,
 * so a blinking cursor or a clock's tick is no change, but a scroll or a new page is.
 */
object Fingerprint {

    /** Cells per side. */
    private const val GRID = 16

    /** Pixels sampled per cell side. */
    private const val SAMPLES = 8

    /** Cells that may differ between two frames that are the same. */
    private const val MAX_CHANGED_CELLS = 3

    /** Each cell holds the sum of the grey levels of its sampled pixels. */
    fun of(bitmap: Bitmap): LongArray {
        val steps = GRID * SAMPLES
        val cells = LongArray(GRID * GRID)
        for (sy in 0 until steps) {
            val y = (sy * 2 + 1) * bitmap.height / (steps * 2)
            for (sx in 0 until steps) {
                val x = (sx * 2 + 1) * bitmap.width / (steps * 2)
                val p = bitmap.getPixel(x, y)
                val grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                cells[(sy / SAMPLES) * GRID + sx / SAMPLES] += grey.toLong()
            }
        }
        return cells
    }

    fun isSame(a: LongArray, b: LongArray): Boolean =
        a.size == b.size && a.indices.count { a[it] != b[it] } <= MAX_CHANGED_CELLS
}
