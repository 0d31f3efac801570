package com.bralezo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShotsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val dir = File(context.filesDir, "shots").apply { mkdirs() }

    private fun shot(name: String, daysOld: Int) = File(dir, name).apply {
        writeText("jpg")
        setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L - 60_000)
    }

    @Test
    fun purgeKeepsFiledShotsAndAgesAttachedOnesByRetentionOthersByShotDays() {
        shot("loose-old.jpg", 10); shot("loose-new.jpg", 1)
        shot("row-10.jpg", 10); shot("row-40.jpg", 40); shot("folder-40.jpg", 40)
        val flagged = setOf("row-10.jpg", "row-40.jpg", "folder-40.jpg")
        assertEquals(2, Shots.purge(context, flagged, 30, 7, keep = setOf("folder-40.jpg")))
        assertEquals(setOf("loose-new.jpg", "row-10.jpg", "folder-40.jpg"), dir.list()!!.toSet())
        // 0 days keeps everything.
        shot("ancient.jpg", 4000)
        assertEquals(0, Shots.purge(context, setOf("row-10.jpg"), 0, 0, emptySet()))
    }
}
