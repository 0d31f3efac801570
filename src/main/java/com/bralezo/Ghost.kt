package com.bralezo

import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The ghost figure: a body, eyes and a memo that float together. Away is drawn
 * faded, still and a touch smaller (AWAY_SCALE).
 */
class Ghost(context: Context) : FrameLayout(context) {

  /** How wide and squat she is for a given amount recorded. */
  enum class Belly(val wide: Float, val squash: Float) {
    EMPTY(1.0f, 1.00f),
    SOME(1.07f, 0.99f),
    GOOD(1.17f, 0.96f),
    HUGE(1.30f, 0.92f);

    companion object {
      /**
       * Each bound is exclusive, so 59,999 ms is still EMPTY and exactly 60,000 ms is SOME; half
       * an hour is 1,800,000 ms.
       */
      fun of(recordedMillis: Long): Belly = when {
        recordedMillis < 60_000L -> EMPTY            //  under a minute
        recordedMillis < 30 * 60_000L -> SOME        //  under half an hour
        recordedMillis < 120 * 60_000L -> GOOD       //  under two hours
        else -> HUGE
      }
    }
  }

  enum class Pose { ASLEEP, LEAVING, AWAY, HOME }

  private val body = ImageView(context).apply {
    setImageResource(R.drawable.ghost_body)
  }
  private val eyes = ImageView(context).apply { setImageResource(R.drawable.ghost_eyes_shut) }
  private val memo = ImageView(context).apply {
    setImageResource(R.drawable.ghost_memo)
    alpha = 0f
  }
  private val drift = FrameLayout(context)

  init {
    drift.addView(body, LayoutParams(WRAP, WRAP, Gravity.CENTER))
    drift.addView(eyes, LayoutParams(WRAP, WRAP, Gravity.CENTER))
    // Memo sits on the hull, rides the float with her.
    drift.addView(memo, LayoutParams(WRAP, WRAP, Gravity.CENTER))
    addView(drift, LayoutParams(WRAP, WRAP, Gravity.CENTER))
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  /** How much she bobs. */
  private val floatPx: Float get() = 7f * resources.displayMetrics.density
  private val floatMs = 2600L
  private var floater: ValueAnimator? = null

  /**
   * The idle bobbing. Skipped under reduced motion. Stopped when she is hidden,
   * away or detached.
   */
  private fun startFloat() {
    // A second animator would fight the first over drift, so one runs at most. With animations off
    // she never bobs at all.
    if (floater != null || !animationsOn) return
    floater = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = floatMs
      repeatCount = ValueAnimator.INFINITE
      repeatMode = ValueAnimator.REVERSE
      interpolator = AccelerateDecelerateInterpolator()
      addUpdateListener {
        val t = it.animatedValue as Float
        // t runs 0 to 1 and back, so she lifts up to 7dp (21px at density 3) and rocks between
        // -1.2 and +1.2 degrees.
        drift.translationY = -floatPx * t
        drift.rotation = (t - 0.5f) * 2.4f
      }
      start()
    }
  }

  private fun stopFloat() {
    floater?.cancel()
    floater = null
    drift.translationY = 0f
    drift.rotation = 0f
  }

  override fun onVisibilityAggregated(isVisible: Boolean) {
    super.onVisibilityAggregated(isVisible)
    // She bobs only while visible and not away. Away stays still even when shown.
    if (isVisible && current != Pose.AWAY) startFloat() else stopFloat()
  }

  override fun onDetachedFromWindow() { super.onDetachedFromWindow(); stopFloat() }

  /**
   * An animator duration scale of 0 means animations are switched off. An unset value counts as 1.
   */
  private val animationsOn: Boolean get() =
    android.provider.Settings.Global.getFloat(context.contentResolver,
      android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

  private var current: Pose? = null

  fun slim() {}

  /** Puts her in [pose], animating the change when [moving] and the pose is new. */
  fun show(pose: Pose, belly: Belly, moving: Boolean) {
    // This is read before current is overwritten, so only a real change of pose animates. Showing
    // the same pose again snaps into place.
    val changed = current != pose
    current = pose

    when (pose) {
      Pose.ASLEEP -> {
        eyes.alpha = 1f; visibility = VISIBLE
        // A half-done lift or fade is cancelled first, or it would keep writing over the values
        // set below.
        animate().cancel(); startFloat()
        eyes.setImageResource(R.drawable.ghost_eyes_shut)
        memo.alpha = 0f
        rotation = -2f
        body.alpha = 0.94f
        translationY = 0f; alpha = 1f
        scaleX = 1f; scaleY = 1f
      }

      Pose.LEAVING -> {
        eyes.alpha = 1f; visibility = VISIBLE; animate().cancel()
        startFloat()
        eyes.setImageResource(R.drawable.ghost_eyes_open)
        memo.alpha = 0f
        rotation = -11f                                //  a little nose-down
        body.alpha = 0.94f
        translationY = 0f                              //  reset first; the rise starts from rest
        alpha = 1f; scaleX = 1f; scaleY = 1f
        // She rises 28dp and fades out over 800 ms. She ends at alpha 0 but stays VISIBLE.
        if (moving && changed) animate().translationY(-liftPx).alpha(0f)
          .setDuration(800).start()
      }

      Pose.AWAY -> {
        // stopFloat also puts the drift offset and tilt back to zero, so away is drawn level.
        eyes.alpha = 0f; visibility = VISIBLE; animate().cancel(); stopFloat()
        memo.alpha = 0f
        rotation = 0f; translationY = 0f
        // She is faded, still and a touch smaller.
        alpha = 1f; scaleX = AWAY_SCALE; scaleY = AWAY_SCALE
        body.alpha = AWAY_ALPHA
      }

      Pose.HOME -> {
        eyes.alpha = 1f; visibility = VISIBLE
        eyes.setImageResource(R.drawable.ghost_eyes_open)
        animate().cancel(); startFloat()
        memo.alpha = 1f
        rotation = 1f
        body.alpha = 1f
        if (moving && changed) {
          // She starts 28dp up and transparent, then settles to rest and her belly shape over 750
          // ms.
          translationY = -liftPx; alpha = 0f; scaleX = 1f; scaleY = 1f
          animate().translationY(0f).alpha(1f)
            .scaleX(belly.wide).scaleY(belly.squash)
            .setDuration(750).start()
        } else {
          translationY = 0f; alpha = 1f; scaleX = belly.wide; scaleY = belly.squash
        }
      }
    }
  }

  private val liftPx: Float get() = 28f * resources.displayMetrics.density

  private companion object {
    val WRAP = LayoutParams.WRAP_CONTENT

    /** Away is a slightly smaller, faded ghost: affine size and alpha. */
    const val AWAY_ALPHA = 0.10f
    const val AWAY_SCALE = 0.92f
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The pivot is the feet, not the middle.
    pivotX = w / 2f
    pivotY = h.toFloat()
  }
}
