package com.bralezo

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenReadTest {

    private val context = RuntimeEnvironment.getApplication()
    private val news = "Parliament passes the budget after a long night of debate"
    private val secret = "Correct horse battery staple is what I typed here"

    private fun node(text: String, password: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply { this.text = text; isPassword = password }

    /** Reads a window of [app] holding the news line, a password field and a button; returns the rows stored. */
    private fun read(app: String, recording: Boolean = true): List<Store.Item> {
        // CaptureService sets this flag only while a session runs.
        ReflectionHelpers.setStaticField(CaptureService::class.java, "isRunning", recording)
        val root = AccessibilityNodeInfo.obtain().apply { packageName = app }
        shadowOf(root).addChild(node(news))
        shadowOf(root).addChild(node(secret, password = true))
        shadowOf(root).addChild(node("Share"))
        val service = Robolectric.buildService(ScreenRead::class.java).create().get()
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        return Store(context).use { it.since(0) }
    }

    @After
    fun stopped() {
        ReflectionHelpers.setStaticField(CaptureService::class.java, "isRunning", false)
        ScreenRead.reset()
    }

    @Test
    fun windowTextBecomesATreeRowThatCoversThatAppForAFewSeconds() {
        val row = read("com.example.news").single()
        assertEquals(news, row.text)
        assertEquals(Store.SOURCE_TREE, row.source)
        val now = System.currentTimeMillis()
        assertEquals(-1L, ScreenRead.takeCover("com.example.other", now))
        assertEquals(-1L, ScreenRead.takeCover("com.example.news", now + 60_000))
        assertEquals(row.id, ScreenRead.takeCover("com.example.news", now))
        assertEquals(-1L, ScreenRead.takeCover("com.example.news", now))
    }

    @Test
    fun blockedAppsAndTimesWithoutRecordingStoreNothing() {
        assertTrue(read("com.whatsapp").isEmpty())
        assertTrue(read("com.example.news", recording = false).isEmpty())
        assertEquals(-1L, ScreenRead.takeCover("com.example.news", System.currentTimeMillis()))
    }
}
