package com.bralezo

import java.util.concurrent.TimeUnit

/** Without a licence the hand-over only includes records captured at or after the floor. */
object Trial {

    private val WINDOW_MS = TimeUnit.HOURS.toMillis(24)

    fun floorOf(nowMillis: Long): Long = nowMillis - WINDOW_MS

    /** Never below the stored high-water mark, so setting the clock back widens nothing. */
    fun monotonicFloor(hwm: Long, nowMillis: Long): Long = maxOf(hwm, floorOf(nowMillis))
}
