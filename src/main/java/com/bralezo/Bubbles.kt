package com.bralezo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The bubble chart: top apps as drifting, repelling bubbles.
 *
 *  - packing is naive Euclidean overlap relaxation, and deterministic: the
 *    layout is a pure function of the data and the view size;
 *  - motion integrates per-bubble, pairwise-resolved with mass from area,
 *    wall bounces, drag, a speed cap and a rest-speed floor.
 *    Bubbles don't rotate;
 *  - dragging imparts linear velocity only. There is no torque and no spin.
 */
class Bubbles(
    context: Context,
    private val onPick: (app: String?) -> Unit,
) : View(context) {

    data class Bub(val app: String?, val millis: Long, val icon: Drawable?, val label: String)

    private var data: List<Bub> = emptyList()
    private var spots: List<Spot> = emptyList()
    private var laidOutFor = ""

    private val disc = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()

    // At most 10 real apps get their own bubble; the rest combine into a
    // single neutral "other" bubble at the end.
    fun show(items: List<Bub>) {
        // Folding filters out zero-time entries. With 12 positive entries, the top 10 stay and the
        // last 2 are summed into "other".
        val m = fold(items)
        // An unchanged folded list skips re-packing, so the current positions and drift survive
        // repeated calls with the same data.
        if (m == data) return
        data = m
        laidOutFor = ""
        requestLayout()
        invalidate()
    }

    private fun fold(items: List<Bub>): List<Bub> {
        val sorted = items.filter { it.millis > 0 }.sortedByDescending { it.millis }
        if (sorted.size <= TOP) return sorted
        val other = sorted.drop(TOP).sumOf { it.millis }
        return sorted.take(TOP) +
            Bub(null, other, null, context.getString(R.string.bubble_other))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        laidOutFor = ""                          // (re)pack for the new size lazily
    }

    // ---- reduced motion -------------------------------------------------

    // Animator duration scale == 0 means the user wants motion reduced. The
    // drift is decoration, so the static packed layout is the WHOLE display
    // there: no Choreographer, no idle CPU.
    private val motionAllowed: Boolean
        get() = Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) != 0f

    // ---- continuous drift (Choreographer) -------------------------------

    private var lastNs = 0L
    private var drifting = false

    private fun startDrift() {
        if (drifting || !motionAllowed || spots.isEmpty()) return
        drifting = true
        // Resetting lastNs means time spent stopped is never integrated when drift resumes.
        lastNs = 0L
        Choreographer.getInstance().postFrameCallback(ticker)
    }

    private fun stopDrift() {
        if (!drifting) return
        drifting = false
        Choreographer.getInstance().removeFrameCallback(ticker)
    }

    // Run only while visible.
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) startDrift() else stopDrift()
    }

    override fun onDetachedFromWindow() { stopDrift(); super.onDetachedFromWindow() }

    private val ticker = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            // Returning without reposting ends the frame loop once drift has stopped.
            if (!drifting) return
            // The first frame after startDrift only records the timestamp. Later gaps are capped
            // at MAX_DT, so a stalled frame cannot launch bubbles through each other or through
            // walls.
            val dt = if (lastNs == 0L) 0f
                     else ((t - lastNs) / 1_000_000_000f).coerceAtMost(MAX_DT)
            lastNs = t
            if (dt > 0f) step(dt)
            invalidate()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    // ---- physics --------------------------------------------------------

    private fun step(dt: Float) {
        val density = resources.displayMetrics.density
        val w = width.toFloat(); val h = height.toFloat()
        // Size is zero before the first layout, and there are no walls to integrate against.
        if (w <= 0 || h <= 0) return

        // 1. collide before drag.
        collide()

        // 2. drag + integrate + walls.
        val damp = (DRAG * dt).coerceAtMost(0.5f)
        val factor = 1f - damp
        for (s in spots) {
            s.vx *= factor; s.vy *= factor
            s.x += s.vx * dt; s.y += s.vy * dt
            if (s.x - s.r < 0f)  { s.x = s.r;     s.vx = -s.vx * BOUNCE }
            if (s.x + s.r > w)   { s.x = w - s.r; s.vx = -s.vx * BOUNCE }
            if (s.y - s.r < 0f)  { s.y = s.r;     s.vy = -s.vy * BOUNCE }
            if (s.y + s.r > h)   { s.y = h - s.r; s.vy = -s.vy * BOUNCE }
            val v = hypot(s.vx, s.vy)
            val cap = MAX_SPEED * density
            if (v > cap) { s.vx = s.vx / v * cap; s.vy = s.vy / v * cap }
            // Re-injection: never settle below the bubble's rest speed.
            else if (v < s.rest && v > 0f) { s.vx = s.vx / v * s.rest; s.vy = s.vy / v * s.rest }
        }
    }

    /**
     * A gust along the finger's motion, in the swipe's direction, fading
     * with distance. No spin behind it.
     */
    private fun gust(fx: Float, fy: Float, vx: Float, vy: Float) {
        if (spots.isEmpty()) return
        val density = resources.displayMetrics.density
        val reach = WIND_REACH_DP * density
        // The kick scales with the smallest bubble's area over this bubble's
        // area, so small bubbles take more of the gust than big ones.
        val rRef = spots.minOf { it.r * it.r }
        for (s in spots) {
            val d = hypot(fx - s.x, fy - s.y)
            if (d > reach) continue
            // Linear falloff, squared in the next line. At half the reach the load is 0.25 times
            // the area ratio.
            val falloff = 1f - d / reach
            val load = falloff * falloff * (rRef / (s.r * s.r))
            s.vx += vx * WIND * load
            s.vy += vy * WIND * load
        }
    }

    // ---- collision ------------------------------------------------------

    private fun collide() {
        for (i in spots.indices) for (j in i + 1 until spots.size) {
            val a = spots[i]; val b = spots[j]
            var dx = b.x - a.x; var dy = b.y - a.y
            val dist = hypot(dx, dy)
            val minD = a.r + b.r
            if (dist >= minD || dist <= 0.001f) continue
            dx /= dist; dy /= dist
            // Mass ~ area, so big bubbles barely budge when a small one hits.
            val ma = a.r * a.r; val mb = b.r * b.r
            val overlap = minD - dist
            // Overlap is split by the other bubble's mass share. Radii 10 and 20 give masses 100
            // and 400, so a 5 px overlap moves the small one 4 px and the big one 1 px.
            val moveA = overlap * (mb / (ma + mb))
            val moveB = overlap * (ma / (ma + mb))
            a.x -= dx * moveA; a.y -= dy * moveA
            b.x += dx * moveB; b.y += dy * moveB
            // Elastic impulse along the contact normal, restitution HIT.
            val rvn = (b.vx - a.vx) * dx + (b.vy - a.vy) * dy
            if (rvn > 0f) continue
            // Impulse magnitude for restitution HIT between masses ma and mb. Skipped above when
            // rvn > 0, since the pair is already separating and pushing again would pull them
            // together.
            val j2 = -(1f + HIT) * rvn / (1f / ma + 1f / mb)
            a.vx -= (j2 / ma) * dx; a.vy -= (j2 / ma) * dy
            b.vx += (j2 / mb) * dx; b.vy += (j2 / mb) * dy
        }
    }

    // ---- interaction ----------------------------------------------------

    // The down point feeds tap detection; the last point and lastMoveNs feed
    // the swipe velocity.
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var lastMoveNs = 0L

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val t = System.nanoTime()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; lastMoveNs = t
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Clamped to between 4 ms and 100 ms, so back-to-back events cannot divide by near
                // zero and a slow drag does not read as a slow gust.
                val dt = ((t - lastMoveNs) / 1_000_000_000f).coerceIn(0.004f, 0.1f)
                gust(event.x, event.y, (event.x - lastX) / dt, (event.y - lastY) / dt)
                lastX = event.x; lastY = event.y; lastMoveNs = t
                // A swipe restarts drift if it had stopped. startDrift is a no-op while already
                // drifting or when motion is reduced.
                startDrift()
                return true
            }
            MotionEvent.ACTION_UP -> {
                val slop = TAP_SLOP_DP * resources.displayMetrics.density
                val moved = hypot(event.x - downX, event.y - downY)
                // Only a release within the slop of the down point counts as a tap. Any longer
                // drag is treated purely as a gust.
                if (moved <= slop) {
                    val s = hit(event.x, event.y)
                    if (s != null) {
                        performClick()
                        onPick(s.bub.app)
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Taps call this, so accessibility click handling runs for them as for any view.
     */
    override fun performClick(): Boolean = super.performClick()

    private fun hit(x: Float, y: Float): Spot? {
        // Returns the first spot in list order when circles overlap.
        for (s in spots) if (hypot(x - s.x, y - s.y) <= s.r) return s
        return null
    }

    // ---- layout (deterministic pack) ------------------------------------

    private class Spot(
        val bub: Bub,
        val r: Float,
        var x: Float, var y: Float,
        var vx: Float = 0f, var vy: Float = 0f,
        val rest: Float = 0f,    // settle floor: the speed it never drops below
    )

    private fun pack(w: Float, h: Float): List<Spot> {
        if (data.isEmpty() || w <= 0f || h <= 0f) return emptyList()
        val density = resources.displayMetrics.density
        val minR = MIN_R_DP * density
        val maxR = MAX_R_DP * density
        val gap = GAP_DP * density

        // Size so the SUM of circle areas fills FILL of the box (budget
        // packing)...
        val total = data.sumOf { it.millis }.toFloat()
        if (total <= 0f) return emptyList()
        /**
         * Chosen so that the sum of pi * (sqrt(millis) * rScale)^2 equals FILL * w * h. Radius
         * therefore grows with the square root of time, and area with time itself.
         */
        val rScale = sqrt(FILL * w * h / (total * Math.PI.toFloat()))
        // ...but shrink everything so the top bubble stays within maxR.
        val top = data.maxOf { it.millis }.toFloat()
        /**
         * Capped at 1, so shrink only ever scales sizes down, never up.
         */
        val shrink = min(1f, maxR / (sqrt(top) * rScale))

        // Scatter on a golden spiral (sunflower) from the center.
        val cx = w / 2f; val cy = h / 2f
        val spread = min(w, h) / 2f - gap
        val spots = ArrayList<Spot>(data.size)
        data.forEachIndexed { i, b ->
            val r = min(spread, max(minR, sqrt(b.millis.toFloat()) * (rScale * shrink)))
            val theta = GOLDEN * i
            // Initial drift: speed between DRIFT_MIN and DRIFT_MAX, heading
            // derived from the spiral angle.
            val omega = ((0.37f * i) % 1f * (DRIFT_MAX - DRIFT_MIN) + DRIFT_MIN) * density
            // rho grows from sqrt(0.5 / n) toward 1, so early indices start near the centre. With
            // n = 4, i = 0 gives about 0.354.
            val rho = sqrt((i + 0.5f) / data.size)
            val heading = 1.7f * theta
            spots += Spot(
                b, r,
                cx + cos(theta) * (cx - r) * rho, cy + sin(theta) * (cy - r) * rho,
                vx = cos(heading) * omega,
                vy = sin(heading) * omega,
                rest = omega * REST_RATIO,
            )
        }

        repeat(RELAX) {
            for (i in spots.indices) for (j in i + 1 until spots.size) {
                val a = spots[i]; val b = spots[j]
                var dx = b.x - a.x; var dy = b.y - a.y
                val dist = max(0.01f, hypot(dx, dy))
                val minD = a.r + b.r + gap
                if (dist < minD) {
                    // Each bubble of the pair moves half the missing distance, so one pass closes
                    // the gap exactly.
                    val push = 0.5f * (minD - dist) / dist
                    a.x -= dx * push; a.y -= dy * push
                    b.x += dx * push; b.y += dy * push
                }
            }
            for (s in spots) {
                // Clamp after every pass so relaxation cannot push a bubble out of the box.
                s.x = max(s.r, min(w - s.r, s.x))
                s.y = max(s.r, min(h - s.r, s.y))
            }
        }

        // Re-center the relaxed cluster within the box.
        val minX = spots.minOf { it.x - it.r }; val maxX = spots.maxOf { it.x + it.r }
        val minY = spots.minOf { it.y - it.r }; val maxY = spots.maxOf { it.y + it.r }
        /**
         * Shifts the cluster's bounding box so its centre lands on the view's centre.
         */
        val dx = (w - (minX + maxX)) / 2f; val dy = (h - (minY + maxY)) / 2f
        for (s in spots) { s.x += dx; s.y += dy }
        return spots
    }

    // ---- drawing --------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        // Packing waits for draw, when the size is known. The key changes with size or item count,
        // and show clears laidOutFor on any data change.
        val key = "$width x $height / ${data.size}"
        if (key != laidOutFor) {
            spots = pack(width.toFloat(), height.toFloat())
            laidOutFor = key
            startDrift()
            // The bubbles have no text, so the joined labels are what accessibility services read.
            contentDescription = data.joinToString("・") { it.label }
        }

        val ring = context.getColor(R.color.divider)
        val fallbackFill = context.getColor(R.color.surface)
        for (s in spots) {
            // Glyph, clipped to the circle; a plain filled disc without one.
            val icon = s.bub.icon
            if (icon == null) {
                disc.style = Paint.Style.FILL
                disc.color = fallbackFill
                canvas.drawCircle(s.x, s.y, s.r, disc)
            } else {
                // Clip the icon to the circle *without* filling the disc
                // first, so its own transparency shows what is behind it.
                canvas.save()
                clip.reset()
                clip.addCircle(s.x, s.y, s.r, Path.Direction.CW)
                canvas.clipPath(clip)
                icon.setBounds((s.x - s.r).toInt(), (s.y - s.r).toInt(),
                               (s.x + s.r).toInt(), (s.y + s.r).toInt())
                icon.draw(canvas)
                canvas.restore()
            }
            disc.style = Paint.Style.STROKE
            disc.strokeWidth = 1f * resources.displayMetrics.density
            disc.color = ring
            canvas.drawCircle(s.x, s.y, s.r, disc)
            // No on-disc label: the content description carries the names.
        }
    }

    // ---- tuning ---------------------------------------------------------

    companion object {
        const val GAP_DP = 5f           // packing margin between neighbours, dp
        const val MIN_R_DP = 15f        // floor, dp
        const val MAX_R_DP = 46f        // cap for the largest bubble, dp
        const val FILL = 0.42f          // target fraction of the box's area the circles cover
        const val RELAX = 700           // overlap-relaxation iterations at pack time
        const val DRAG = 0.85f          // velocity share lost per second (at most half a step)
        const val BOUNCE = 0.74f        // kept along the wall normal
        const val MAX_SPEED = 560f      // speed cap, dp/s
        const val REST_RATIO = 0.45f    // settle floor as a fraction of spawn speed
        const val WIND = 0.95f          // share of the swipe velocity a gust passes on
        const val WIND_REACH_DP = 190f  // gust radius, dp
        const val DRIFT_MIN = 15f       // spawn speed range, dp/s
        const val DRIFT_MAX = 36f
        const val GOLDEN = 2.399963f                  // golden angle, rad
        const val MAX_DT = 0.05f        // never integrate across a long frame gap
        const val TOP = 10              // apps with their own bubble; the rest combine into "other"
        const val WANT = 8
        const val TAP_SLOP_DP = 12f
        const val HIT = 0.72f           // restitution of bubble-to-bubble contacts
    }
}
