package com.bralezo

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Reads the text of the window in front from its layout tree while recording runs, and stores it
 * as a row with source tree. CaptureService takes that row as cover and skips OCR for the frame.
 */
class ScreenRead : AccessibilityService() {

    companion object {
        /** A cover older than this no longer stands for the frame on screen. */
        private const val COVER_MS = 5_000L
        private var coverApp = ""
        private var coverId = -1L
        private var coverAt = 0L

        @Synchronized fun reset() {
            coverId = -1L
        }

        /** The row read from the tree for [app] at most a few seconds ago, taken only once; else -1. */
        @Synchronized fun takeCover(app: String, nowMillis: Long): Long {
            if (coverId <= 0 || app != coverApp || nowMillis - coverAt > COVER_MS) return -1L
            return coverId.also { coverId = -1L }
        }

        @Synchronized private fun cover(app: String, id: Long, at: Long) {
            coverApp = app; coverId = id; coverAt = at
        }
    }

    /** Read once: the list comes from a resource that does not change while the service runs. */
    private val exclusions by lazy { Exclusions(this) }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!CaptureService.isRunning || CaptureService.isPaused) return
        val root = rootInActiveWindow ?: return
        val app = root.packageName?.toString() ?: return
        if (app == packageName || exclusions.isAppBlocked(app)) return
        val lines = mutableListOf<String>()
        collect(root, lines)
        val text = lines.filter(LineFilter::isContentful).joinToString("\n")
        if (text.isBlank() || exclusions.looksSensitive(text)) return
        val redacted = Redactor.redact(text)
        val now = System.currentTimeMillis()
        val id = Store(this).use {
            it.add(app, now, redacted, Redactor.wasRedacted(text, redacted), source = Store.SOURCE_TREE)
        }
        if (id > 0) cover(app, id, now)
    }

    /** Text lines of [node] and its children, leaving out password fields. */
    private fun collect(node: AccessibilityNodeInfo, out: MutableList<String>) {
        if (!node.isPassword) node.text?.let { text -> out += text.lines().map { it.trim() } }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, out) }
    }

    override fun onInterrupt() {}
}
