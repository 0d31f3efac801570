package com.bralezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 8: without a valid key the hand-over holds back records before the trial floor. */
@RunWith(RobolectricTestRunner::class)
class LicensingTest {

    @Test fun floorIs24HoursBackNeverMovesBackAndABadKeyLeavesIt() {
        val licensing = Licensing(RuntimeEnvironment.getApplication())
        val now = 1_800_000_000_000L
        val day = 86_400_000L
        assertEquals(now - day, licensing.exportFloor(now))
        assertEquals(now - day, licensing.exportFloor(now - 3_600_000L))
        assertEquals(now - day + 1, licensing.exportFloor(now + 1))

        licensing.apply("not-a-key")
        assertFalse(licensing.canExport())
        assertEquals(now - day + 1, licensing.exportFloor(now - day))
    }
}
