/*
 * Animates a pushed screen's card view between filling this view and sitting on a captured source
 * card, using a spring whose frame callback repositions and rescales the card and whose settle
 * callback chooses between dismissal and teardown. prepare() reads the source and the target image
 * node from SharedElementRegistry, converts their window rects into this view's coordinates and
 * freezes them into a Plan. apply() and onDraw() read only that Plan, so both do nothing while it
 * is null. The boolean flags stop start, capture loss, onDismiss and onTransitionEnd from running
 * more than once, and teardown() is the shared path that clears the plan and resets the card.
 */
package expo.modules.sharedelement

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewTreeObserver
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.max

/**
 * Root of the destination (pushed) screen. Finds its source via groupId, builds the animation plan,
 * drives the spring between expanded (0f) and collapsed onto the source card (1f), and draws the
 * source backdrop behind the card view.
 *
 * Flow:
 *  1. attach: register with the registry, wait for a pre-draw with a non-empty size
 *  2. start: build the plan, place the card collapsed at 1f, expand to 0f on the next animation frame
 *  3. dismiss: build the plan if missing, animate to 1f
 *  4. settle at 1f: fire onDismiss, keep the plan
 *  5. settle at 0f: full teardown, fire onTransitionEnd
 *
 * When detached after a dismiss, the source card is covered through SharedElementHold.
 */
class SharedElementScreenView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  internal var groupId: String? = null

  internal val onTransitionEnd by EventDispatcher<Unit>()
  internal val onDismiss by EventDispatcher<Unit>()
  internal val onHeroUnavailable by EventDispatcher<Unit>()

  /**
   * Null until prepare() succeeds, and null again after teardown().
   */
  private var plan: Plan? = null
  private var didSettle = false
  /**
   * Set by start(), dismiss() and captureLost(), so a later pre-draw pass cannot start the
   * animation a second time.
   */
  private var didStart = false
  private var isDismissed = false
  /**
   * Written on every apply() frame and read by onDraw() to decide whether to paint the slot bitmap
   * over the backdrop.
   */
  private var isHandedOff = false
  private var hasLostCapture = false

  /**
   * The first child that is a SharedElementCardView; when there is none, prepare() fails and
   * apply() returns early.
   */
  private fun getCardView(): SharedElementCardView? {
    for (i in 0 until childCount) {
      (getChildAt(i) as? SharedElementCardView)?.let { return it }
    }
    return null
  }

  /**
   * The first callback runs on each spring frame with progress and drag offsets; the second runs
   * when the spring comes to rest.
   */
  private val spring = SharedElementSpring({ progress, offsetX, offsetY -> apply(progress, offsetX, offsetY) }, { progress -> handleSettle(progress) })
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
  /**
   * These buffers are reused across calls; windowRect(), apply() and onDraw() write into them
   * instead of allocating.
   */
  private val location = IntArray(2)
  private val scratch = Rect()
  private val cardWindow = RectF()
  private val slotDst = RectF()

  /**
   * All rects are in this view's local coordinates, except cardContentFrame, which is relative to
   * the card view's left/top (cardOriginX/Y); handoff is a progress threshold, not a position.
   */
  private class Plan(
    val cardOriginX: Float,
    val cardOriginY: Float,
    val screenRect: RectF,
    val sourceCard: RectF,
    val sourceCardRadiusPx: Float,
    val sourceImage: RectF,
    val targetImage: RectF,
    val source: SharedElementSource,
    val backdropRect: RectF,
    val handoff: Float,
    val cardContentFrame: RectF
  )

  /**
   * Returns true so drawing always proceeds, and removes itself before start() so it fires at most
   * once per attach once a non-zero size is seen.
   */
  private val startListener = object : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
      if (width > 0 && height > 0) {
        viewTreeObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(this)
        start()
      }
      return true
    }
  }
  /**
   * Still checks plan and isDismissed because a teardown or dismiss can happen between posting and
   * the next animation frame.
   */
  private val expandRunnable = Runnable {
    if (plan != null && !isDismissed) {
      spring.animateTo(0f, 0f, 0f, 0f)
    }
  }

  init {
    // A ViewGroup skips onDraw by default; the backdrop is drawn there, so drawing must be
    // enabled.
    setWillNotDraw(false)
  }

  /**
   * Children are not repositioned here; prepare() reads the card view's existing left/top as its
   * origin.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
  }

  private fun windowRect(out: Rect) {
    getLocationInWindow(location)
    out.set(location[0], location[1], location[0] + width, location[1] + height)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    groupId?.let { SharedElementRegistry.registerScreen(this, it) }
    // On a re-attach after the animation started, a source that has left the registry is treated
    // as a lost capture.
    if (didStart && !hasLostCapture && groupId != null && SharedElementRegistry.source(groupId!!) == null) {
      captureLost()
    }
    viewTreeObserver.addOnPreDrawListener(startListener)
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(startListener)
    // Must run before teardown(), which nulls the plan that holds the source.
    if (isDismissed) plan?.source?.let { source -> findActivity(context)?.let { SharedElementHold.cover(it, source) } }
    teardown()
    super.onDetachedFromWindow()
  }

  /**
   * Ignored after a dismiss; otherwise tears down, fires onTransitionEnd once, then
   * onHeroUnavailable.
   */
  internal fun captureLost() {
    if (hasLostCapture || isDismissed) return
    hasLostCapture = true
    didStart = true
    teardown()
    settle()
    onHeroUnavailable(Unit)
  }

  private fun start() {
    if (didStart) return
    val gid = groupId
    // Without a group id there is nothing to match, so the transition ends at once with no
    // animation.
    if (gid.isNullOrEmpty()) {
      settle()
      return
    }
    didStart = true
    if (!prepare()) {
      captureLost()
      return
    }
    // Placing the card at 1f before the first draw makes the first visible frame show it on the
    // source card; expansion begins one animation frame later.
    spring.reset(1f)
    apply(1f, 0f, 0f)
    scheduleExpand()
  }

  private fun scheduleExpand() {
    cancelExpand()
    postOnAnimation(expandRunnable)
  }

  private fun cancelExpand() {
    removeCallbacks(expandRunnable)
  }

  /**
   * Returns false when any input is missing, the backdrop is recycled, or any size is 1 px or
   * less; the scale divisions below rely on those checks.
   */
  private fun prepare(): Boolean {
    val gid = groupId ?: return false
    val destCard = getCardView() ?: return false
    val source = SharedElementRegistry.source(gid) ?: return false
    val bmp = source.backdrop ?: return false
    if (bmp.isRecycled) return false
    val targetImage = SharedElementRegistry.node(gid, NodeRole.TARGET, NodePart.IMAGE) ?: return false
    windowRect(scratch)
    val originX = scratch.left
    val originY = scratch.top
    val screen = RectF(0f, 0f, width.toFloat(), height.toFloat())
    if (screen.width() <= 1f || screen.height() <= 1f) return false
    targetImage.windowRect(scratch)
    val targetImageLocal = toLocal(scratch, originX, originY)
    val sourceImageRect = toLocal(source.imageRect, originX, originY)
    val sourceCard = toLocal(source.cardRect, originX, originY)
    if (targetImageLocal.width() <= 1f || sourceImageRect.width() <= 1f) return false
    if (targetImageLocal.height() <= 1f || sourceImageRect.height() <= 1f) return false
    if (sourceCard.width() <= 1f || sourceCard.height() <= 1f) return false
    val cardOriginX = destCard.left.toFloat()
    val cardOriginY = destCard.top.toFloat()
    // Example: source card (10,20) 100x200, source image (20,40) 80x60, target image (0,100)
    // 320x240 give scale 4 and 4, so originScreen is (-40, 20) and the frame is 400x800 before the
    // card origin is subtracted.
    val scaleX = targetImageLocal.width() / sourceImageRect.width()
    val scaleY = targetImageLocal.height() / sourceImageRect.height()
    val originScreenX = targetImageLocal.left - (sourceImageRect.left - sourceCard.left) * scaleX
    val originScreenY = targetImageLocal.top - (sourceImageRect.top - sourceCard.top) * scaleY
    val cardContentFrame = RectF(
      originScreenX - cardOriginX,
      originScreenY - cardOriginY,
      originScreenX + sourceCard.width() * scaleX - cardOriginX,
      originScreenY + sourceCard.height() * scaleY - cardOriginY
    )
    // The source image's place inside the source card as fractions; with the numbers above this is
    // (0.1, 0.1, 0.9, 0.4).
    val contentUvRect = if (targetImage.matchesSource) {
      RectF(
        (sourceImageRect.left - sourceCard.left) / sourceCard.width(),
        (sourceImageRect.top - sourceCard.top) / sourceCard.height(),
        (sourceImageRect.right - sourceCard.left) / sourceCard.width(),
        (sourceImageRect.bottom - sourceCard.top) / sourceCard.height()
      )
    } else {
      null
    }
    destCard.setCardContent(source.cardImage, cardContentFrame, contentUvRect)
    val slackPx = HANDOFF_SLACK_DP * resources.displayMetrics.density
    // Example: screen width 400, card width 100 and a smaller height gap give gap 300; at density
    // 2 the slack is 2 px, so handoff = 1 - 2/300 ≈ 0.993.
    val gap = max(abs(screen.width() - sourceCard.width()), abs(screen.height() - sourceCard.height()))
    // Past this progress the remaining size change is below the slack; 2f means never.
    val handoff = if (gap > slackPx) 1f - slackPx / gap else 2f
    plan = Plan(
      cardOriginX = cardOriginX,
      cardOriginY = cardOriginY,
      screenRect = screen,
      sourceCard = sourceCard,
      sourceCardRadiusPx = source.cardCornerRadiusPx,
      sourceImage = sourceImageRect,
      targetImage = targetImageLocal,
      source = source,
      backdropRect = toLocal(source.backdropRect, originX, originY),
      handoff = handoff,
      cardContentFrame = cardContentFrame
    )
    return true
  }

  /**
   * Subtracts this view's window origin, turning a window rect into local coordinates.
   */
  private fun toLocal(rect: Rect, originX: Int, originY: Int): RectF = RectF(
    (rect.left - originX).toFloat(),
    (rect.top - originY).toFloat(),
    (rect.right - originX).toFloat(),
    (rect.bottom - originY).toFloat()
  )

  /**
   * Two linear pieces: 0 up to the lift radius over progress 0..0.2, then toward the collapsed
   * radius over 0.2..1. At density 2 (lift 48 px) with collapsed 16 px, progress 0.1 gives 24 and
   * 0.6 gives 32.
   */
  private fun cardRadius(progress: Float, collapsedPx: Float): Float {
    val liftPx = LIFT_RADIUS_DP * resources.displayMetrics.density
    return if (progress <= LIFT_PROGRESS) liftPx * (progress / LIFT_PROGRESS)
    else liftPx + (collapsedPx - liftPx) * ((progress - LIFT_PROGRESS) / (1f - LIFT_PROGRESS))
  }

  /**
   * The card window moves from the full screen rect to the source card rect plus drag offset, made
   * relative to the card origin.
   */
  private fun apply(progress: Float, translationX: Float, translationY: Float) {
    val p = plan ?: return
    val cardView = getCardView() ?: return
    cardWindow.set(
      lerp(p.screenRect.left, p.sourceCard.left, progress) + translationX - p.cardOriginX,
      lerp(p.screenRect.top, p.sourceCard.top, progress) + translationY - p.cardOriginY,
      lerp(p.screenRect.right, p.sourceCard.right, progress) + translationX - p.cardOriginX,
      lerp(p.screenRect.bottom, p.sourceCard.bottom, progress) + translationY - p.cardOriginY
    )
    // The content is scaled about the card origin, and dx/dy shift it so the target image's
    // left/top lands on the interpolated image corner (sx, sy).
    val sx = lerp(p.targetImage.left, p.sourceImage.left, progress) + translationX
    val sy = lerp(p.targetImage.top, p.sourceImage.top, progress) + translationY
    val scaleX = lerp(p.targetImage.width(), p.sourceImage.width(), progress) / p.targetImage.width()
    val scaleY = lerp(p.targetImage.height(), p.sourceImage.height(), progress) / p.targetImage.height()
    val dx = sx - p.cardOriginX - (p.targetImage.left - p.cardOriginX) * scaleX
    val dy = sy - p.cardOriginY - (p.targetImage.top - p.cardOriginY) * scaleY
    // Card content opacity stays at seSmoothstep's lower edge until progress CROSSFADE_END and is
    // eased over CROSSFADE_END..1.
    val contentFade = seSmoothstep(CROSSFADE_END, 1f, progress)
    cardView.cardContentOpacity = contentFade
    val slackPx = HANDOFF_SLACK_DP * resources.displayMetrics.density
    // Handoff needs a slot bitmap, progress past the plan's threshold, and drag offsets under the
    // slack on both axes.
    val handedOff = p.source.slotOriginal != null && progress >= p.handoff && abs(translationX) < slackPx && abs(translationY) < slackPx
    isHandedOff = handedOff
    cardView.isHandedOff = handedOff
    cardView.apply(cardWindow, cardRadius(progress, p.sourceCardRadiusPx), scaleX, scaleY, dx, dy)
    invalidate()
  }

  /**
   * Children are drawn after onDraw, so the backdrop and slot image sit behind the card view.
   */
  override fun onDraw(canvas: Canvas) {
    val p = plan ?: return
    val bmp = p.source.backdrop
    if (bmp == null || bmp.isRecycled) return
    canvas.drawBitmap(bmp, null, p.backdropRect, paint)
    if (isHandedOff) {
      val slot = p.source.slotOriginal
      if (slot != null && !slot.bitmap.isRecycled) {
        val cr = p.sourceCard
        // Slot fractions map into the source card: card (10,20,110,220) with fractions
        // (0.1,0.1,0.9,0.4) gives (20,40,100,100).
        slotDst.set(
          cr.left + slot.fraction.left * cr.width(),
          cr.top + slot.fraction.top * cr.height(),
          cr.left + slot.fraction.right * cr.width(),
          cr.top + slot.fraction.bottom * cr.height()
        )
        canvas.drawBitmap(slot.bitmap, null, slotDst, paint)
      }
    }
  }

  /**
   * Returns false only when no plan exists and prepare() fails; the pending expand is cancelled
   * first so it cannot reverse the collapse.
   */
  internal fun dismiss(): Boolean {
    cancelExpand()
    // A dismiss can arrive before start() has built a plan. In that case the card is first placed
    // at the spring's current state, and the view counts as started so a later pre-draw does not
    // reopen it.
    if (plan == null) {
      if (!prepare()) return false
      didStart = true
      apply(spring.progress, spring.offsetX, spring.offsetY)
    }
    spring.animateTo(1f, 0f, 0f, 0f)
    return true
  }

  /**
   * Progress strictly between 0 and 1 does nothing; at 1 the plan is kept so the backdrop stays
   * drawn after onDismiss.
   */
  private fun handleSettle(progress: Float) {
    if (progress >= 1f) {
      if (!isDismissed) {
        isDismissed = true
        onDismiss(Unit)
      }
    } else if (progress <= 0f) {
      teardown()
      settle()
    }
  }

  /**
   * Safe to call repeatedly: every step either clears state or resets the card.
   */
  private fun teardown() {
    cancelExpand()
    spring.stop()
    plan = null
    isHandedOff = false
    getCardView()?.reset()
    invalidate()
  }

  /**
   * One-shot guard, so onTransitionEnd fires at most once whether the path is settling, capture
   * loss or a missing group id.
   */
  private fun settle() {
    if (didSettle) return
    didSettle = true
    onTransitionEnd(Unit)
  }

  private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

  private companion object {
    const val LIFT_RADIUS_DP = 24f
    const val HANDOFF_SLACK_DP = 1f
    /**
     * Progress at which the card radius peaks at the lift radius.
     */
    const val LIFT_PROGRESS = 0.2f
    /**
     * Lower edge of the content opacity curve in apply().
     */
    const val CROSSFADE_END = 0.45f
  }
}
