package com.bralezo

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings(context)

    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .also { ShadowLooper.idleMainLooper() }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.all() = views(window.decorView)
    private fun Activity.button(text: Int) =
        all().filterIsInstance<Button>().first { it.text == getString(text) }

    private fun consentIntent() =
        context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()

    @Test
    fun startAsksForConsentAndItsResultStartsTheCapture() {
        settings.intervalSeconds = 7
        settings.markStoppedBySystem(1_000L)
        val activity = launch().get()
        activity.button(R.string.btn_start).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertTrue(consentIntent().filterEquals(asked.intent))

        val grant = PhoneScreen.grant()
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, grant)
        val started = shadowOf(activity).nextStartedService
        assertEquals(CaptureService::class.java.name, started.component!!.className)
        assertEquals(Activity.RESULT_OK, started.getIntExtra(CaptureService.EXTRA_RESULT_CODE, 0))
        assertEquals(grant, started.getParcelableExtra(CaptureService.EXTRA_RESULT_DATA, Intent::class.java))
        assertEquals(7, started.getIntExtra(CaptureService.EXTRA_INTERVAL_SECONDS, 0))
        assertEquals(0L, settings.stoppedBySystemAt())
    }

    @Test
    fun stoppedWithRecordsShowsHerHomeWithTheBellyAndTheWarnings() {
        val now = System.currentTimeMillis()
        settings.markSessionStart(now - 3_600_000L)
        settings.markStoppedBySystem(now)
        Store(context).use { it.addDwell(it.add("com.example.news", now - 60_000L, "Rain expected tonight", false), 5 * 60_000L) }
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED,
        )
        val activity = launch().get()
        val shown = activity.all().filter { it.isShown }
        assertEquals(Ghost.Belly.SOME.wide, shown.filterIsInstance<Ghost>().single().scaleX)
        val texts = shown.filterIsInstance<TextView>().map { it.text.toString() }
        for (line in listOf(R.string.state_stopped, R.string.btn_start, R.string.warn_usage_access,
            R.string.usage_open_settings, R.string.warn_stopped_by_system)) assertTrue(activity.getString(line) in texts)
        assertFalse(activity.getString(R.string.no_records) in texts)
    }

    @Test
    fun startNowAsksForConsentOnLaunchAndOnNewIntent() {
        val startNow = Intent(context, MainActivity::class.java).setAction("com.bralezo.START_NOW")
        val controller = launch(startNow)
        val shadow = shadowOf(controller.get())
        assertTrue(consentIntent().filterEquals(shadow.nextStartedActivityForResult.intent))
        controller.newIntent(startNow)
        assertTrue(consentIntent().filterEquals(shadow.nextStartedActivityForResult.intent))
    }

    @Test
    fun handOverSharesTheSessionPageAndHoldsBackOlderRowsWithoutALicence() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        settings.markSessionStart(now - 30 * hour)
        Store(context).use {
            it.add("com.example.news", now - 26 * hour, "Yesterday's headline", false)
            // An earlier screen that stayed up past the last one's start, whose time is unknown.
            it.addDwell(it.add("com.example.news", now - 2 * hour, "Trains delayed", false), 90 * 60_000L)
            it.add("com.example.news", now - hour, "Rain expected tonight", false)
        }
        val activity = launch().get()
        activity.button(R.string.home_export).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/html", send.type)
        val page = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(page.contains("Rain expected tonight"))
        assertFalse(page.contains("Yesterday"))
        assertEquals(context.getString(R.string.export_held_back, 1), ShadowToast.getTextOfLatestToast())
        assertTrue(settings.handedOverAt() >= now)
    }

    @Test
    fun aBadKeyIsRefusedAndNotStored() {
        val activity = launch().get()
        val summary = Licensing(context).summary()
        activity.all().filterIsInstance<EditText>().single().setText("not-a-licence-key")
        activity.button(R.string.license_register).performClick()
        assertEquals(context.getString(R.string.license_bad), ShadowToast.getTextOfLatestToast())
        assertNull(Licensing(context).storedKey())
        assertTrue(activity.all().any { it is TextView && it.text == summary })
    }

    @Test
    fun theGuideShowsTheFirstTimeOnly() {
        val first = launch().get()
        val guide = first.all().filterIsInstance<Guide>().single()
        repeat(3) {
            val t = SystemClock.uptimeMillis()
            guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        }
        assertTrue(first.all().none { it is Guide })
        assertTrue(launch().get().all().none { it is Guide })
    }
}
