package com.bralezo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.WindowManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

// 画面キャプチャ + OCR のフォアグラウンドService
// MediaProjection + ImageReader で画面を取り込み、オンデバイスOCRでテキスト化。
// 差分検知で同じ画面の重複処理を抑える。
class CaptureService : Service() {

    @Volatile private var running = false
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var captureThread: Thread? = null

    private lateinit var store: Store
    private lateinit var ocr: Ocr
    private lateinit var authorship: Authorship
    private lateinit var exclusions: Exclusions
    private lateinit var settings: Settings

    private var skippedCount = 0   // 保存しなかったコマ数

    private var intervalSeconds = 3
    private var startedAt = 0L            // 無音検知用

    private var foregroundCached = ""   // 直近の前面アプリ（短時間キャッシュ）
    private var foregroundCachedAt = 0L

    companion object {
        private const val TAG = "intake"
        private const val CHANNEL_ID = "intake_capture"
        private const val NOTIFICATION_ID = 1
        private const val TARGET_LONG_EDGE = 1920
        /** 起動からこの時間、1件も取れなければトレイの表示を更新する。 */
        private const val SILENT_AFTER_MS = 120_000L
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_RESULT_DATA = "resultData"
        const val EXTRA_INTERVAL_SECONDS = "intervalSeconds"

        /**
         * These flags are read outside the capture thread, so they are volatile and can only be
         * set from here.
         */
        @Volatile var isRunning = false
            private set
        @Volatile var shotRequested = false   // 通知のボタンで立てる
            private set
        @Volatile var isPaused = false   // 一時停止中（権限は保持）
            private set
        @Volatile var capturedCount = 0
            private set
        const val ACTION_SHOT = "com.bralezo.SHOT"
        const val ACTION_PAUSE = "com.bralezo.PAUSE"
        const val ACTION_RESUME = "com.bralezo.RESUME"
        const val ACTION_STOP = "com.bralezo.STOP"
        private const val STOPPED_CHANNEL_ID = "intake_stopped"
        private const val STOPPED_NOTIFICATION_ID = 2
        private const val SCREEN_OFF_POLL_MS = 5_000L
        private const val EVENT_SLACK_MS = 1_000L
        private const val FOREGROUND_CACHE_MS = 2_000L
        private const val FOREGROUND_LOOKBACK_MS = 60_000L
        private const val SHUTDOWN_WAIT_MS = 2_000L
        // 権限が消えた通知の出し過ぎ防止。
        private const val STOPPED_NOTICE_COOLDOWN_MS = 10 * 60_000L
        @Volatile private var lastStoppedNoticeAt = 0L

        // パイプライン計測
        @Volatile var loopCount = 0
            private set
        @Volatile var ocrCount = 0
            private set
        @Volatile var avgFrameMs = 0L
            private set

        internal fun resetMeasurements() {
            avgFrameMs = 0L
            loopCount = 0
            ocrCount = 0
        }

        internal fun noteFrame(elapsedMs: Long, ranOcr: Boolean) {
            loopCount++
            if (ranOcr) ocrCount++
            avgFrameMs = if (avgFrameMs == 0L) elapsedMs else (avgFrameMs * 3 + elapsedMs) / 4
        }
    }

    // システム側で画面共有が止められたら、停止を記録してトレイに知らせてから終わる
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.i(TAG, "MediaProjection stopped by system")
            // This builds its own Settings because the callback is registered before the settings
            // field is assigned, so the lateinit may not be set yet.
            runCatching { Settings(this@CaptureService).markStoppedBySystem(System.currentTimeMillis()) }
                .onFailure { Log.e(TAG, "停止の記録に失敗: ${it.message}") }
            notifyStoppedBySystem()
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_SHOT -> {
                // Actions arriving when no session is running are dropped, and the service is not
                // asked to be recreated.
                if (!running) return START_NOT_STICKY
                shotRequested = true
                updateNotification(getString(R.string.notif_shot_queued))
                return START_STICKY
            }

            ACTION_PAUSE -> {
                if (!running) return START_NOT_STICKY
                isPaused = true
                // 止めている間の重複判定・読み取り状態を再開後に持ち越さない
                if (::ocr.isInitialized) ocr.resetDedupe()
                if (::authorship.isInitialized) authorship.reset()
                ScreenRead.reset()
                updateNotification(getString(R.string.notif_paused))
                QuickTile.poke(this)
                return START_STICKY
            }

            ACTION_RESUME -> {
                if (!running) return START_NOT_STICKY
                isPaused = false
                updateNotification(getString(R.string.notif_recording))
                QuickTile.poke(this)
                return START_STICKY
            }
        }
        // Action intents are handled above. A plain start while already running keeps the current
        // session and ignores its extras.
        if (running) return START_STICKY  // 二重起動ガード

        // A missing extra falls back to 3 seconds, and any value is clamped to 1..60.
        intervalSeconds = (intent?.getIntExtra(EXTRA_INTERVAL_SECONDS, 3) ?: 3).coerceIn(1, 60)
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, 0) ?: 0
        val resultData = if (Build.VERSION.SDK_INT >= 33)
            intent?.getParcelableExtra(EXTRA_RESULT_DATA, Intent::class.java)
        else @Suppress("DEPRECATION") intent?.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
        if (resultData == null) {
            Log.e(TAG, "起動パラメータが足りません")
            stopSelf()
            return START_NOT_STICKY
        }

        // startForeground runs before getMediaProjection. Newer Android versions only hand a
        // projection to a service that is already in the foreground.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.notif_recording)))

        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        projection = mpm.getMediaProjection(resultCode, resultData)?.also {
            // The callback is registered before any other setup, so a system stop during startup
            // is still recorded.
            it.registerCallback(projectionCallback, null)
        }
        if (projection == null) {
            Log.e(TAG, "MediaProjection を取得できませんでした")
            stopSelf()
            return START_NOT_STICKY
        }

        store = Store(this)
        ocr = Ocr()
        authorship = Authorship()
        exclusions = Exclusions(this)
        settings = Settings(this)
        ocr.filterAds = settings.filterAds
        ocr.rules = settings.lineRules()
        // 自分の出す案内文を、ページの本文として書き込まないために
        LineFilter.setOwnNotices(listOf(
            getString(R.string.share_in_saved),
            getString(R.string.share_in_duplicate),
            getString(R.string.share_in_failed),
            getString(R.string.share_in_empty),
            getString(R.string.paste_saved),
        ))
        capturedCount = 0
        skippedCount = 0
        startedAt = System.currentTimeMillis()
        silentNoticeShown = false
        resetMeasurements()

        settings.markSessionStart(System.currentTimeMillis())
        // 保持期間切れの削除は別スレッドで行い、立ち上がりを待たせない
        thread(name = "intake-purge") {
            val purged = store.purgeOlderThan(settings.retentionDays)
            if (purged > 0) Log.i(TAG, "保持期間切れを $purged 件削除しました")
            val flagged = store.shotNames()
            val shotPurged = Shots.purge(
                this, flagged, settings.retentionDays, settings.shotDays,
                store.shotNamesInFolders(),
            )
            if (shotPurged > 0) Log.i(TAG, "保持期間切れの画像を $shotPurged 枚削除しました")
        }

        // running is set only after every lateinit field is assigned and the projection is held.
        // The loop thread starts last.
        running = true
        isRunning = true
        QuickTile.poke(this)
        captureThread = thread(name = "intake-capture") { captureLoop() }
        return START_STICKY
    }

    private fun captureLoop() {
        val wm = getSystemService(WindowManager::class.java)
        val bounds = wm.currentWindowMetrics.bounds
        val density = resources.displayMetrics.densityDpi
        val width = bounds.width()
        val height = bounds.height()

        // With two buffers, acquireLatestImage can drop an older frame and return the newest one.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        virtualDisplay = projection!!.createVirtualDisplay(
            "intake",
            width, height, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface, null, null
        )

        var lastFingerprint: LongArray? = null  // 直前のコマの指紋
        var surfaceAttached = true              // VirtualDisplay へフレームが届いているか
        var readDwellId = -1L                   // 滞在時間を計測中の行
        var readDwellStartedAt = 0L             //   その計測を始めた時刻
        // The base interval is handed over in milliseconds. PowerPolicy stretches it from
        // skipStreak.
        val policy = PowerPolicy(this, intervalSeconds * 1000L)
        var skipStreak = 0   // 同じ画面が続いた連続コマ数

        fun closeDwell() {
            // A positive id and start time are both needed. -1 and 0 mean nothing is being timed.
            if (readDwellId > 0 && readDwellStartedAt > 0)
                store.addDwell(readDwellId, System.currentTimeMillis() - readDwellStartedAt)
            readDwellId = -1
            readDwellStartedAt = 0
        }
        Log.i(TAG, "capture started ${width}x${height}")

        while (running) {
            try {
                // --- 画面OFF（ロック含む）は完全停止 ---
                if (!policy.isScreenOn) {
                    if (surfaceAttached) {
                        // Detaching the surface stops frames from being produced at all while the
                        // screen is off. The reset steps below run once per off period.
                        virtualDisplay?.setSurface(null)  // 画面OFF中はフレームを受け取らない
                        closeDwell()
                        ocr.resetDedupe()
                        lastFingerprint = null
                        authorship.reset()  // 画面OFF中の画面が混じらないよう
                        ScreenRead.reset()  // 画面OFF中の画面が混じらないよう
                        updateNotification(getString(R.string.notif_waiting_screen_off))
                        Log.i(TAG, "paused: screen off")
                        surfaceAttached = false
                    }
                    // Moving startedAt forward restarts the silence timer, so time with the screen
                    // off is never reported as "nothing coming in".
                    startedAt = System.currentTimeMillis()  // 画面OFF中／停止中は無音扱いにしない
                    if (!sleepInterruptibly(SCREEN_OFF_POLL_MS)) break
                    continue
                }
                if (!surfaceAttached) {
                    virtualDisplay?.setSurface(reader.surface)
                    surfaceAttached = true
                    Log.i(TAG, "resumed: screen on")
                }

                // --- 可変サンプリング（PowerPolicy 参照） ---
                if (!sleepInterruptibly(policy.nextIntervalMs(skipStreak))) break
                // onDestroy can clear running during the sleep without the interrupt landing in
                // sleep, so this is checked again before any work.
                if (!running) break
                if (isPaused) {
                    if (surfaceAttached) {
                        virtualDisplay?.setSurface(null)   // 止めている間はフレームを受け取らない
                        closeDwell()
                        lastFingerprint = null
                        surfaceAttached = false
                    }
                    startedAt = System.currentTimeMillis()   // 止めている間は無音扱いにしない
                    continue
                }

                // しばらく何も入ってこなければ知らせる
                warnIfNothingIsComingIn()

                // --- 自アプリはスキップ ---
                if (OwnScreen.isVisible) { skipped(); continue }

                // --- 除外アプリは見ない ---
                val fgCheckedAt = System.currentTimeMillis()
                val fgApp = foregroundApp()
                if (exclusions.isAppBlocked(fgApp)) {
                    // Leaving a blocked app clears every piece of carried-over state, so the next
                    // allowed screen is read in full.
                    skipped(); ocr.resetDedupe(); authorship.reset(); ScreenRead.reset(); lastFingerprint = null
                    continue
                }

                val frameStartedAt = System.currentTimeMillis()
                // A null frame skips the try block entirely, so it is neither measured nor
                // recycled.
                val bitmap = grabFrame(reader, width, height) ?: continue
                var ranOcr = false
                try {
                    // 差分判定より前に。画面が静止していても保存する
                    if (shotRequested) { shotRequested = false; saveShot(bitmap, fgApp) }

                    // --- 差分判定：変化していなければ重い処理を丸ごと飛ばす ---
                    val fp = Fingerprint.of(bitmap)
                    // A continue inside this try still runs the finally block, so skipped and
                    // cut-short frames are still timed and their bitmap recycled.
                    if (lastFingerprint != null && Fingerprint.isSame(lastFingerprint, fp)) {
                        skipStreak++; continue
                    }

                    // 画面が変わったら直前の行の滞在時間を締める
                    closeDwell()
                    skipStreak = 0

                    // 画面の作りから読めたなら OCR を省き、その行の滞在時間を測り始める
                    val coverId = ScreenRead.takeCover(fgApp, System.currentTimeMillis())
                    // A positive id means the screen was already read from its layout, and OCR is
                    // skipped for this frame.
                    if (coverId > 0) {
                        readDwellId = coverId
                        readDwellStartedAt = System.currentTimeMillis()
                        Log.i(TAG, "画面の作りから読めているので OCR を省いた: $fgApp → id=$coverId")
                        lastFingerprint = fp
                        continue
                    }

                    ranOcr = true
                    val result = ocr.recognize(bitmap)
                    if (result == null) {
                        lastFingerprint = fp
                        continue
                    }
                    val typist = authorship.observe(result.text)

                    val coverHeading = ocr.headingOf(result)

                    // --- 内容で除外：機密らしい文字列・通知シェードは保存しない ---
                    if (exclusions.looksSensitive(result.text)) {
                        skipped(); lastFingerprint = fp; continue
                    }
                    if (Shade.looksLikeNotificationShade(result.text.lines())) {
                        skipped()
                        ocr.resetDedupe()
                        authorship.reset()
                        ScreenRead.reset()
                        lastFingerprint = fp
                        continue
                    }

                    // --- 重複判定（過去画面） ---
                    val chunks = ocr.toChunks(result)
                    val newText = ocr.newChunksOnly(chunks)   // 過去画面の重複行を除く
                    // Only repeated lines were found. The fingerprint still moves on, so the same
                    // screen is not read again.
                    if (newText.isBlank()) {
                        lastFingerprint = fp
                        continue
                    }

                    // OCR の間に前面アプリが変わっていたら（別アプリ・除外アプリ）、または
                    // 前面集合が取れなければ書き込まない
                    val appsNow = foregroundAppsSince(fgCheckedAt)
                    // A null set counts as blocked. An empty set means no app came forward since
                    // fgCheckedAt, so the frame passes. Any other package, even one that is not
                    // blocked, also discards the frame.
                    val midBlocked = appsNow == null || appsNow.any { it != fgApp || exclusions.isAppBlocked(it) }
                    if (midBlocked || isPaused) {
                        skipped()
                        ocr.resetDedupe()
                        authorship.reset()
                        ScreenRead.reset()
                        // Clearing the fingerprint forces a full read of the next frame, even if
                        // it looks the same.
                        lastFingerprint = null
                        continue
                    }

                    // --- 保存（機微な部分はマスクしてから） ---
                    val redacted = Redactor.redact(newText)
                    val wasRedacted = Redactor.wasRedacted(newText, redacted)
                    val savedAt = System.currentTimeMillis()
                    val rowId = store.add(fgApp, savedAt, redacted, wasRedacted, coverHeading, typist)
                    // keepScreens is read again on every save rather than once at start.
                    if (rowId > 0 && settings.keepScreens) {
                        runCatching {
                            // A new formatter is made on each call, because SimpleDateFormat is
                            // not safe to share across threads.
                            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(savedAt))
                            Shots.save(this, bitmap, stamp, true, fgApp)?.let { store.setShot(rowId, it) }
                        }.onFailure { Log.e(TAG, "絵を残せなかった: ${it.message}") }
                    }
                    if (rowId > 0) {
                        capturedCount++
                        updateNotification(statusText(policy))
                        readDwellId = rowId
                        readDwellStartedAt = savedAt
                        // 通知のボタンで撮った画像は、次に保存した行に付ける
                        pendingShotName?.let {
                            store.setShot(rowId, it)
                            pendingShotName = null
                        }
                    }
                    lastFingerprint = fp
                } finally {
                    noteFrame(System.currentTimeMillis() - frameStartedAt, ranOcr)
                    bitmap.recycle()
                }
            } catch (e: Exception) {
                // An exception thrown during shutdown ends the loop instead of being logged as a
                // skipped pass.
                if (!running) break
                Log.w(TAG, "1周を飛ばしました: ${e.message}")
                // After a failed pass the next frame is read fully instead of being compared with
                // a fingerprint that may be stale.
                lastFingerprint = null
            }
        }
        // The join in onDestroy waits at most SHUTDOWN_WAIT_MS, so this may run after the store
        // has been closed. runCatching keeps that from throwing out of the thread.
        runCatching { closeDwell() }   // 滞在時間は止まった瞬間で打ち止め
        Log.i(TAG, "capture stopped")
    }

    /** 通知に出す稼働状況。捨てているコマ数も途中で見えるようにして、読めているのか分かるようにする。 */
    private fun statusText(policy: PowerPolicy): String {
        // The skipped count only appears once it is above zero.
        val base = if (skippedCount > 0)
            getString(R.string.notif_count_skipped, capturedCount, skippedCount)
        else getString(R.string.notif_count, capturedCount)
        val throttle = policy.throttleReason()
        return if (throttle != null) "$base ／ $throttle" else base
    }

    private fun saveShot(bitmap: Bitmap, app: String) {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val name = Shots.save(this, bitmap, stamp, app = app)
        if (name == null) {
            updateNotification(getString(R.string.notif_shot_failed))
            return
        }
        pendingShotName = name
        updateNotification(getString(R.string.notif_shot_saved))
        Log.i(TAG, "shot saved: $name")
    }

    private var pendingShotName: String? = null   // 次に保存した行に付ける

    /** Thread.sleep の中断を捕まえ、中断されたら false を返す。 */
    private fun sleepInterruptibly(ms: Long): Boolean {
        // A false result makes the capture loop break, which is how interrupt() in onDestroy ends
        // it.
        return try { Thread.sleep(ms); true } catch (_: InterruptedException) { false }
    }

    private var silentNoticeShown = false

    /** 起動から一定時間、保存も除外も0件のままなら、一度だけトレイで知らせる。 */
    private fun warnIfNothingIsComingIn() {
        // This fires at most once per start. A single saved or skipped frame turns it off for the
        // session.
        if (silentNoticeShown || isPaused || capturedCount > 0 || skippedCount > 0) return
        if (System.currentTimeMillis() - startedAt < SILENT_AFTER_MS) return
        silentNoticeShown = true
        updateNotification(getString(R.string.notif_nothing_yet))
        Log.w(TAG, "何も記録されていません（保存0・除外0）")
    }

    /** 保存しなかったコマを数え、通知に反映する。 */
    private fun skipped() {
        skippedCount++
        updateNotification(getString(R.string.notif_count_skipped, capturedCount, skippedCount))
    }

    /** ImageReader の最新フレームを Bitmap（1920px上限に縮小）にして返す。 */
    private fun grabFrame(reader: ImageReader, width: Int, height: Int): Bitmap? {
        // acquireLatestImage returns null when no new frame has arrived, and that case is treated
        // like a failure.
        val image = try { reader.acquireLatestImage() } catch (e: Exception) { null }
            ?: return null
        return try {
            val plane = image.planes[0]
            val pixelStride = plane.pixelStride
            val rowStride = plane.rowStride
            // Row padding is counted in pixels, not bytes. For example, width 1080, pixelStride 4
            // and rowStride 4352 give (4352 - 4320) / 4 = 8, so the padded bitmap is 1088 wide and
            // copyPixelsFromBuffer lines up with the buffer's rows.
            val rowPadding = (rowStride - pixelStride * width) / pixelStride
            val padded = Bitmap.createBitmap(
                width + rowPadding,
                height,
                Bitmap.Config.ARGB_8888
            )
            padded.copyPixelsFromBuffer(plane.buffer)
            val cropped = Bitmap.createBitmap(padded, 0, 0, width, height)
            // createBitmap may return the source itself when the crop covers all of it (rowPadding
            // 0), so only a separate padded bitmap is recycled.
            if (cropped !== padded) padded.recycle()
            downscale(cropped)
        } catch (e: Exception) {
            Log.e(TAG, "フレームの取得に失敗: ${e.message}")
            null
        } finally {
            image.close()  // 例外時も必ず解放
        }
    }

    private fun downscale(src: Bitmap): Bitmap {
        val longEdge = maxOf(src.width, src.height)
        if (longEdge <= TARGET_LONG_EDGE) return src
        val scale = TARGET_LONG_EDGE.toFloat() / longEdge
        // For example, 1440x3200 gives scale 1920 / 3200 = 0.6 and a 864x1920 result. Truncation
        // to Int can make an edge one pixel short.
        val w = (src.width * scale).toInt()
        val h = (src.height * scale).toInt()
        val scaled = Bitmap.createScaledBitmap(src, w, h, true)
        // createScaledBitmap may also hand back the source, so recycling it is limited to the case
        // where a new bitmap came out.
        if (scaled !== src) src.recycle()
        return scaled
    }

    /**
     * 直近 [sinceMs] 以降に前面へ来たパッケージの集合。
     * 取れなければ null＝権限なし扱い（＝遮断）。
     */
    private fun foregroundAppsSince(sinceMs: Long): Set<String>? {
        if (!UsageAccess.isGranted(this)) return null
        @Suppress("DEPRECATION")
        return try {
            val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            // The query runs EVENT_SLACK_MS past now, so an event stamped just after this read is
            // still counted.
            val events = usm.queryEvents(sinceMs, now + EVENT_SLACK_MS)
            val event = UsageEvents.Event()
            val apps = mutableSetOf<String>()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                    event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    event.packageName?.let { apps.add(it) }
                }
            }
            apps
        } catch (_: Exception) {
            null
        }
    }

    /**
     * UsageStats（usage権限）で直近の前面アプリを取得。
     * [forceRefresh] ならキャッシュを無視して問い直す。
     */
    private fun foregroundApp(forceRefresh: Boolean = false): String {
        val now = System.currentTimeMillis()
        // 短時間キャッシュして queryEvents の呼び出しを抑える。
        if (!forceRefresh && now - foregroundCachedAt < FOREGROUND_CACHE_MS) return foregroundCached
        // Without usage access the cache is cleared to "", so a name from before the grant was
        // lost is never returned.
        if (!UsageAccess.isGranted(this)) { foregroundCached = ""; foregroundCachedAt = now; return "" }
        val fresh = try {
            @Suppress("DEPRECATION")
            val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val events = usm.queryEvents(now - FOREGROUND_LOOKBACK_MS, now)
            val event = UsageEvents.Event()
            var foreground = ""
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                    event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    // Events are walked oldest to newest, so the last foreground event in the 60 s
                    // window wins. If there are none, the result is "".
                    foreground = event.packageName
                }
            }
            foreground
        } catch (_: Exception) {
            ""
        }
        // An empty read keeps the previous name but still refreshes the timestamp. A failed or
        // empty query is then reused for up to FOREGROUND_CACHE_MS.
        if (fresh.isNotEmpty()) foregroundCached = fresh
        foregroundCachedAt = now
        return foregroundCached
    }

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notif_title_recording),
                    NotificationManager.IMPORTANCE_LOW  // 常時表示だがうるさくない
                )
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Every action has its own request code (0 to 3), so each PendingIntent stays distinct.
        fun serviceAction(action: String, code: Int): PendingIntent = PendingIntent.getService(
            this, code, Intent(this, CaptureService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE
        )
        // 一時停止中は「再開」、それ以外は「一時停止」を出す
        val toggle = if (isPaused)
            Notification.Action.Builder(null, getString(R.string.notif_action_resume),
                serviceAction(ACTION_RESUME, 2)).build()
        else Notification.Action.Builder(null, getString(R.string.notif_action_pause),
            serviceAction(ACTION_PAUSE, 1)).build()

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(if (isPaused) getString(R.string.notif_title_paused) else "intake")
            .setContentText(text)
            .setSmallIcon(if (isPaused) R.drawable.ic_tile_off else R.drawable.ic_tile_on)
            .setColor(getColor(R.color.brand))
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, getString(R.string.notif_action_shot),
                serviceAction(ACTION_SHOT, 3)).build())
            .addAction(toggle)
            .addAction(Notification.Action.Builder(null, getString(R.string.notif_action_stop),
                serviceAction(ACTION_STOP, 0)).build())
            .build()
    }

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(text))
    }

    /** OS 側で画面共有が終わった時のお知らせ。 */
    private fun notifyStoppedBySystem() {
        runCatching { postStoppedNotice() }
            .onFailure { Log.e(TAG, "停止の通知に失敗: ${it.message}") }
    }

    private fun postStoppedNotice() {
        val now = System.currentTimeMillis()
        // The cooldown lives in the companion object, so it holds across service instances in the
        // same process. The first notice (timestamp 0) always goes out.
        if (lastStoppedNoticeAt > 0 && now - lastStoppedNoticeAt < STOPPED_NOTICE_COOLDOWN_MS) return
        lastStoppedNoticeAt = now

        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(STOPPED_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    STOPPED_CHANNEL_ID,
                    getString(R.string.notif_title_stopped_by_system),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        nm.notify(
            STOPPED_NOTIFICATION_ID,
            Notification.Builder(this, STOPPED_CHANNEL_ID)
                .setContentTitle(getString(R.string.notif_title_stopped_by_system))
                .setContentText(getString(R.string.notif_stopped_by_system))
                .setStyle(
                    Notification.BigTextStyle()
                        .bigText(getString(R.string.notif_stopped_by_system))
                )
                .setSmallIcon(R.drawable.ic_tile_off)
                .setColor(getColor(R.color.brand))
                .setAutoCancel(true)
                .setContentIntent(startNowIntent(requestCode = 10))
                .addAction(
                    Notification.Action.Builder(
                        null, getString(R.string.btn_start), startNowIntent(requestCode = 11)
                    ).build()
                )
                .build()
        )
    }

    /** 停止の通知から、もう一度開始させるための Intent。 */
    private fun startNowIntent(requestCode: Int): PendingIntent = PendingIntent.getActivity(
        this,
        requestCode,
        Intent(this, MainActivity::class.java)
            .setAction(MainActivity.START_NOW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE
    )

    override fun onDestroy() {
        // running is cleared before interrupt(), so the loop's checks see it when the thread
        // wakes.
        running = false
        isRunning = false
        isPaused = false
        QuickTile.poke(this)
        val t = captureThread
        t?.interrupt()
        // sleep 中の中断は interrupt で抜けるが、OCR/grab/ファイルI/O は interrupt に反応しない。
        try { t?.join(SHUTDOWN_WAIT_MS) } catch (_: InterruptedException) {}
        captureThread = null

        // The virtual display is released before the reader it writes into is closed.
        virtualDisplay?.release(); virtualDisplay = null
        imageReader?.close(); imageReader = null
        // The callback is unregistered before stop(), so our own shutdown does not run onStop and
        // post the "stopped by system" notice.
        projection?.unregisterCallback(projectionCallback)
        projection?.stop(); projection = null
        if (::ocr.isInitialized) ocr.close()
        if (::store.isInitialized) store.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
