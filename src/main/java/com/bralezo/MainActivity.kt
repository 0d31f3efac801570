package com.bralezo

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The start: Ghost in the pose of the state, Start/Stop, the usage-access and stopped-by-system
 * warnings, Bubbles of time per app, the hand-over, the licence and, the first time, the Guide.
 * Views are built in code; R has no layouts.
 */
class MainActivity : Activity() {

    private lateinit var settings: Settings
    private lateinit var licensing: Licensing
    private lateinit var ghost: Ghost
    private lateinit var status: TextView
    private lateinit var startStop: Button
    private lateinit var usageLine: TextView
    private lateinit var usageButton: Button
    private lateinit var stoppedLine: TextView
    private lateinit var bubbles: Bubbles
    private lateinit var noRecords: TextView
    private lateinit var licenceLine: TextView

    /** Started (true) or stopped (false) from here until the screen is left; null: as the service is. */
    private var justSet: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        licensing = Licensing(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dp(20)
            setPadding(pad, pad, pad, pad)
        }
        ghost = Ghost(this)
        column.addView(ghost, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(140)))
        status = TextView(this).also { column.addView(it) }
        startStop = Button(this).also { column.addView(it) }
        usageLine = TextView(this).apply { setText(R.string.warn_usage_access) }.also { column.addView(it) }
        usageButton = Button(this).apply {
            setText(R.string.usage_open_settings)
            setOnClickListener {
                startActivity(Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS))
            }
        }.also { column.addView(it) }
        stoppedLine = TextView(this).apply { setText(R.string.warn_stopped_by_system) }
            .also { column.addView(it) }
        bubbles = Bubbles(this) { app -> handOver(app) }
        column.addView(bubbles, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)))
        noRecords = TextView(this).apply { setText(R.string.no_records) }.also { column.addView(it) }
        val handOverButton = Button(this).apply {
            setText(R.string.home_export)
            setOnClickListener { handOver(null) }
        }.also { column.addView(it) }
        licenceLine = TextView(this).also { column.addView(it) }
        val keyField = EditText(this).apply { setHint(R.string.license_paste_hint) }
            .also { column.addView(it) }
        Button(this).apply {
            setText(R.string.license_register)
            setOnClickListener {
                val outcome = when (licensing.apply(keyField.text.toString())) {
                    is License.Result.Valid -> R.string.license_registered
                    is License.Result.NeedsRenewal -> R.string.license_registered_old
                    else -> R.string.license_bad
                }
                Toast.makeText(this@MainActivity, outcome, Toast.LENGTH_LONG).show()
                licenceLine.text = licensing.summary()
            }
        }.also { column.addView(it) }

        val root = FrameLayout(this)
        root.addView(ScrollView(this).apply { addView(column) })
        setContentView(root)
        // The guide reads its targets' sizes, so it waits for the first layout.
        if (!settings.hasSeenGuide()) root.post {
            Guide.show(root, listOf(
                Guide.Step(startStop, getString(R.string.guide_1), getString(R.string.guide_1_note)),
                Guide.Step(bubbles, getString(R.string.guide_2)),
                Guide.Step(handOverButton, getString(R.string.guide_3)),
            )) { settings.markGuideSeen() }
        }
        if (intent?.action == START_NOW) askConsent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == START_NOW) askConsent()
    }

    override fun onResume() {
        super.onResume()
        OwnScreen.isVisible = true
        refresh()
    }

    override fun onPause() {
        OwnScreen.isVisible = false
        justSet = null
        super.onPause()
    }

    private fun refresh() {
        val recording = justSet ?: CaptureService.isRunning
        val start = settings.sessionStart()
        val (perApp, lastAt) = Store(this).use { it.appTime(start) to it.lastCapturedAt(start) }
        val recorded = perApp.sumOf { it.millis }
        val pose = when {
            justSet == true -> Ghost.Pose.LEAVING
            recording -> Ghost.Pose.AWAY
            lastAt != 0L -> Ghost.Pose.HOME
            else -> Ghost.Pose.ASLEEP
        }
        ghost.show(pose, Ghost.Belly.of(recorded), moving = justSet == true)
        status.setText(if (recording) R.string.state_recording else R.string.state_stopped)
        startStop.setText(if (recording) R.string.btn_stop else R.string.btn_start)
        startStop.setOnClickListener {
            if (recording) {
                startService(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_STOP))
                justSet = false
                refresh()
            } else askConsent()
        }
        val usage = if (UsageAccess.isGranted(this)) View.GONE else View.VISIBLE
        usageLine.visibility = usage
        usageButton.visibility = usage
        stoppedLine.visibility = if (settings.stoppedBySystemAt() != 0L) View.VISIBLE else View.GONE
        bubbles.show(perApp.map {
            val info = infoOf(it.app)
            Bubbles.Bub(it.app, it.millis, info?.loadIcon(packageManager), labelOf(it.app, info))
        })
        noRecords.visibility = if (perApp.isEmpty()) View.VISIBLE else View.GONE
        licenceLine.text = licensing.summary()
    }

    private fun askConsent() = startActivityForResult(
        getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), CONSENT)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) return
        startForegroundService(Intent(this, CaptureService::class.java)
            .putExtra(CaptureService.EXTRA_RESULT_CODE, resultCode)
            .putExtra(CaptureService.EXTRA_RESULT_DATA, data)
            .putExtra(CaptureService.EXTRA_INTERVAL_SECONDS, settings.intervalSeconds))
        settings.clearStoppedBySystem()
        // onResume follows and shows her leaving; showing the pose twice would stop the rise.
        justSet = true
    }

    /** Shares the session's records ([app]'s only, unless null) as one HTML page. */
    private fun handOver(app: String?) {
        val now = System.currentTimeMillis()
        val start = settings.sessionStart()
        val rows = Store(this).use { it.since(start) }.filter { app == null || it.app == app }
        val floor = licensing.exportFloor(now)
        val kept = rows.filter { floor == null || it.capturedAt >= floor }
        if (kept.size < rows.size) Toast.makeText(this,
            getString(R.string.export_held_back, rows.size - kept.size), Toast.LENGTH_LONG).show()
        val names = kept.map { it.app }.distinct().associateWith { labelOf(it) }
        val time = DateFormat.getTimeInstance(DateFormat.SHORT)
        val hour = Calendar.getInstance()
        val entries = kept.map {
            hour.timeInMillis = it.capturedAt
            PageHtml.Entry(it.app, names.getValue(it.app), time.format(Date(it.capturedAt)),
                hour.get(Calendar.HOUR_OF_DAY), it.text, it.capturedAt, it.dwellMs,
                exact = it.source != Store.SOURCE_OCR)
        }
        val range = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        val html = PageHtml.render(entries, range.format(Date(start)) + " – " + range.format(Date(now)),
            pageLabels(), Locale.getDefault().language)
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, html),
            getString(R.string.export_share_chooser)))
        settings.markHandedOver(now)
    }

    private fun pageLabels() = PageHtml.Labels(
        title = getString(R.string.page_title),
        summaryTab = getString(R.string.page_tab_summary),
        searchPlaceholder = getString(R.string.page_search_placeholder),
        hits = { getString(R.string.page_hits, it) },
        statRecords = getString(R.string.page_stat_records),
        statChars = getString(R.string.page_stat_chars),
        statApps = getString(R.string.page_stat_apps),
        topics = getString(R.string.page_topics),
        topicsNote = getString(R.string.page_topics_note),
        facts = getString(R.string.page_facts),
        reactions = getString(R.string.page_reactions),
        comments = getString(R.string.page_comments),
        words = getString(R.string.page_words),
        wordsNote = getString(R.string.page_words_note),
        placesLinks = getString(R.string.page_places_links),
        places = getString(R.string.page_places),
        links = getString(R.string.page_links),
        linksNote = getString(R.string.page_links_note),
        hours = getString(R.string.page_hours),
        flow = getString(R.string.page_flow),
        flowNote = getString(R.string.page_flow_note),
        breakdown = getString(R.string.page_breakdown),
        minutes = { getString(R.string.page_minutes, it) },
        seconds = { getString(R.string.page_seconds, it) },
        times = { getString(R.string.page_times, it) },
        showAll = getString(R.string.page_show_all),
        collapse = getString(R.string.page_collapse),
        empty = getString(R.string.page_empty),
        footer = getString(R.string.page_footer),
    )

    /** The installed app's info, or null for one that is gone. */
    private fun infoOf(app: String) = runCatching { packageManager.getApplicationInfo(app, 0) }.getOrNull()
    private fun labelOf(app: String, info: ApplicationInfo? = infoOf(app)) =
        info?.loadLabel(packageManager)?.toString() ?: app

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val START_NOW = "com.bralezo.START_NOW"
        private const val CONSENT = 1
    }
}
