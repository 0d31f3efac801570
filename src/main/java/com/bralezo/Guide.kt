package com.bralezo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * A step-by-step overlay. It holds a reference to each target view and re-reads its
 * position every time it draws, so the spotlight goes where the control is.
 */
class Guide(
  context: Context,
  private val steps: List<Step>,
  private val onDone: () -> Unit,
) : View(context) {

  /**
   * A null target shows the words over a full scrim with no spotlight.
   */
  data class Step(val target: View?, val line: String, val note: String? = null)

  private var at = 0
  private val scrim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xD8_000000.toInt() }
  private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = 0x66_FFFFFF
    strokeWidth = dp(2f)
  }
  private val hole = Path()
  private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xFF_FFFFFF.toInt()
    textSize = sp(19f)
    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
  }
  private val sub = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xBB_FFFFFF.toInt()
    textSize = sp(14f)
  }
  private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
  private val box = Rect()

  init {
    // Eat every touch.
    isClickable = true
    contentDescription = context.getString(R.string.guide_a11y)
  }

  private fun dp(v: Float) = v * resources.displayMetrics.density
  private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

  private fun boundsOf(v: View): Rect {
    // On screen, not in the root.
    val mine = IntArray(2).also { getLocationOnScreen(it) }
    val theirs = IntArray(2).also { v.getLocationOnScreen(it) }
    return Rect(
      theirs[0] - mine[0], theirs[1] - mine[1],
      theirs[0] - mine[0] + v.width, theirs[1] - mine[1] + v.height,
    )
  }

  override fun onDraw(canvas: Canvas) {
    val step = steps.getOrNull(at) ?: return
    val w = width.toFloat()
    val h = height.toFloat()
    var cy = h / 2f
    var r = 0f

    val target = step.target
    // A target with zero width has not been laid out, so no hole is cut.
    if (target != null && target.width > 0) {
      box.set(boundsOf(target))
      val cx2 = box.exactCenterX()
      val cy2 = box.exactCenterY()
      // The radius is never under 34dp. For a 120x48px control at density 2 it is 60 + 28 = 88px,
      // against a 68px floor.
      r = maxOf(dp(34f), maxOf(box.width(), box.height()) / 2f + dp(14f))

      // Darkness with a circle cut out of it. EVEN_ODD, so where the hole overlaps
      // the rectangle it becomes a hole again rather than a filled circle.
      hole.reset()
      hole.fillType = Path.FillType.EVEN_ODD
      hole.addRect(0f, 0f, w, h, Path.Direction.CW)
      hole.addCircle(cx2, cy2, r, Path.Direction.CW)
      canvas.drawPath(hole, scrim)
      canvas.drawCircle(cx2, cy2, r, ring)
      cy = cy2
    } else {
      canvas.drawColor(scrim.color)
    }

    // The words. Below the hole when there is room, above it otherwise.
    val pad = dp(28f)
    val width = (w - pad * 2).toInt()
    val layout = StaticLayout.Builder.obtain(step.line, 0, step.line.length, text, width)
      .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
    val note = step.note?.let {
      StaticLayout.Builder.obtain(it, 0, it.length, sub, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
    }
    val height = layout.height + (note?.let { dp(8f).toInt() + it.height } ?: 0)
    var y = cy + r + dp(28f)
    // The text keeps 72dp clear of the bottom, where the dots sit 56dp up. When placed above the
    // hole, it goes no higher than 48dp.
    if (y + height + dp(72f) >= h) {           // would run too close to the bottom
      y = maxOf(dp(48f), cy - r - dp(28f) - height)
    }
    canvas.save()
    canvas.translate(pad, y)
    layout.draw(canvas)
    note?.let { canvas.translate(0f, (layout.height + dp(8f))); it.draw(canvas) }
    canvas.restore()

    // Which step you are on, as a row of dots.
    val n = steps.size
    val spacing = dp(14f)
    // The dots are centred. With 3 steps, the first dot sits one spacing left of the middle.
    var dx = w / 2f - (n - 1) * spacing / 2f
    val dy = h - dp(56f)
    for (i in 0 until n) {
      dot.color = if (i == at) 0xFF_FFFFFF.toInt() else 0x55_FFFFFF
      canvas.drawCircle(dx, dy, dp(3.5f), dot)
      dx += spacing
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Only a lifted finger advances, so one tap moves exactly one step.
    if (event.actionMasked == MotionEvent.ACTION_UP) {
      at++
      if (at >= steps.size) {
        (parent as? ViewGroup)?.removeView(this)
        onDone()
      } else invalidate()
    }
    return true
  }

  companion object {
    fun show(root: ViewGroup, steps: List<Step>, onDone: () -> Unit) {
      // The steps whose targets are not laid out yet are dropped rather than drawn
      // badly.
      val ready = steps.filter { it.target == null || it.target.width != 0 }
      val guide = Guide(root.context, ready, onDone)
      root.addView(guide, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      // This redraws after the first layout pass, once screen positions can be read.
      guide.post { guide.invalidate() }
    }
  }
}
