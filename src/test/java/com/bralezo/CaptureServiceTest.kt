package com.bralezo

import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.Process
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** CaptureService started with a consent's result, on the stand-in screen of stubs/screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneScreen.Frame::class])
class CaptureServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val reader = "com.example.reader"
    private lateinit var service: ServiceController<CaptureService>

    private fun picture(name: String) =
        javaClass.getResourceAsStream("/screen/$name.png").use { BitmapFactory.decodeStream(it) }

    private fun rows() = Store(context).use { it.since(0) }

    private fun notification(id: Int = 1): Notification =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun foreground(app: String) = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        .addEvent(app, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)

    /** Waits at most 20 s for [done], running the main looper meanwhile. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Starts recording, one frame a second, with usage access, [app] in front and [shown] on the screen. */
    private fun start(app: String = reader, shown: String? = "note") {
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED,
        )
        foreground(app)
        OwnScreen.isVisible = false  // another test may have left MainActivity shown
        rows()  // the database exists before the service's two threads open it
        val grant = PhoneScreen.grant()
        shown?.let { PhoneScreen.show(picture(it)) }
        val intent = Intent(context, CaptureService::class.java)
            .putExtra(CaptureService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
            .putExtra(CaptureService.EXTRA_RESULT_DATA, grant)
            .putExtra(CaptureService.EXTRA_INTERVAL_SECONDS, 1)
        service = Robolectric.buildService(CaptureService::class.java, intent).create().startCommand(0, 1)
    }

    /** Taps the notification's button [label]. */
    private fun press(label: Int) {
        val button = notification().actions.single { it.title == context.getString(label) }
        service.get().onStartCommand(shadowOf(button.actionIntent).savedIntent, 0, 2)
    }

    @After
    fun destroy() {
        service.destroy()
        ScreenRead.reset()
    }

    // Job 1: a blocked app's screen is never read; the app in front gets a row with the screen's
    // text, its e-mail address and phone number masked; the same screen again is not read again.
    @Test
    fun theScreenOfTheAppInFrontIsStoredMaskedButNotABlockedOneNorTheSameTwice() {
        start(app = "com.whatsapp")
        until { notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("skipped") }
        assertEquals(0, CaptureService.ocrCount)
        assertTrue(rows().isEmpty())

        foreground(reader)
        until { rows().isNotEmpty() }
        val row = rows().single()
        assertEquals(reader, row.app)
        assertEquals(
            "Gardens need patient hands\nand a little rain each week.\nMail ***\nPlease call ***.\nDear Sam, see you",
            row.text,
        )
        assertTrue(row.redacted)

        val loops = CaptureService.loopCount
        PhoneScreen.show(picture("note"))
        until { CaptureService.loopCount > loops }
        assertEquals(1, CaptureService.ocrCount)
    }

    // Jobs 1 and 5: a line typed on from the frame before makes an authored row; a screen that
    // ScreenRead has just stored from the layout tree is taken as cover, without OCR, and the time it
    // stays up is added to that row.
    @Test
    fun typingIsAuthoredAndATreeRowCoversItsFrame() {
        start()
        until { rows().size == 1 }
        PhoneScreen.show(picture("typing"))
        until { CaptureService.ocrCount == 2 }  // that frame is done, not only its row
        assertEquals(listOf(false, true), rows().map { it.authored })

        val tree = Robolectric.buildService(ScreenRead::class.java).create().get()
        val root = AccessibilityNodeInfo.obtain().apply { packageName = reader }
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = "Parliament passes the budget" })
        shadowOf(tree).setRootInActiveWindow(root)
        tree.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        val loops = CaptureService.loopCount
        PhoneScreen.show(picture("other"))
        until { CaptureService.loopCount > loops }
        assertEquals(2, CaptureService.ocrCount)
        Thread.sleep(100)
        service.destroy()
        assertTrue(rows().single { it.source == Store.SOURCE_TREE }.dwellMs >= 100)
    }

    // Job 2: the notification's buttons pause and resume recording, take a shot that goes with the
    // next saved row, and stop.
    @Test
    fun notificationButtonsPauseResumeShootAndStop() {
        start()
        until { rows().size == 1 }
        press(R.string.notif_action_pause)
        PhoneScreen.show(picture("typing"))
        Thread.sleep(2_500)
        assertEquals(1, rows().size)

        press(R.string.notif_action_resume)
        until { rows().size == 2 }
        press(R.string.notif_action_shot)
        PhoneScreen.show(picture("other"))
        // the row is stored first and gets the shot's name just after
        until { rows().let { it.size == 3 && it.last().shot != null } }
        val shot = File(context.filesDir, "shots").list()!!.single()
        assertTrue(shot.startsWith("shot-"))
        assertEquals(shot, rows().last().shot)

        press(R.string.notif_action_stop)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    // Job 3: the system's stop of the projection is recorded, and a notice offers to start again
    // through MainActivity.
    @Test
    fun aStopByTheSystemIsRecordedAndOffersARestart() {
        start(shown = null)
        PhoneScreen.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Settings(context).stoppedBySystemAt() > 0)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val restart = shadowOf(notification(2).contentIntent).savedIntent
        assertEquals("com.bralezo.START_NOW", restart.action)
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
    }
}
