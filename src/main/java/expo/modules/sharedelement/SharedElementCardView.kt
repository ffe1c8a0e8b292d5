package expo.modules.sharedelement

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * ExpoView host for `<SharedElementCard>` on Android.
 *
 * `apply` sets an opening rect that the view clips to (rounded by the given
 * radius), plus a scale and offset for its drawn content. `reset` returns to
 * the plain, unclipped state.
 */
class SharedElementCardView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val opening = RectF()
  /**
   * Gates the clip, the outline shape and the offset drawing; reset() does nothing while false.
   */
  private var hasOpening = false
  private var radiusPx: Float = 0f
  private var contentScaleX: Float = 1f
  private var contentScaleY: Float = 1f
  private var contentOffsetX: Float = 0f
  private var contentOffsetY: Float = 0f

  // Card art drawn over the children while an opening is active. Null unless the host has
  // supplied it.
  private var cardContentBitmap: Bitmap? = null
  private var cardContentFrame: RectF? = null
  private var cardImageNorm: RectF? = null
  internal var cardContentOpacity: Float = 0f
  private val contentPaint = Paint(Paint.FILTER_BITMAP_FLAG)
  private val imageSrc = Rect()
  private val imageDst = RectF()

  // When handed off, the view draws nothing at all.
  internal var isHandedOff: Boolean = false
    set(value) {
      // Skips the redraw when the value does not change.
      if (field == value) return
      field = value
      invalidate()
    }

  init {
    // Full bounds without an opening; the rounded opening rect once apply() has set one.
    outlineProvider =
      object : ViewOutlineProvider() {
        override fun getOutline(
          view: View,
          outline: Outline
        ) {
          if (!hasOpening) {
            outline.setRect(0, 0, view.width, view.height)
            return
          }
          outline.setRoundRect(
            opening.left.toInt(),
            opening.top.toInt(),
            opening.right.toInt(),
            opening.bottom.toInt(),
            radiusPx
          )
        }
      }
  }

  fun apply(
    window: RectF,
    radiusPx: Float,
    scaleX: Float,
    scaleY: Float,
    offsetX: Float,
    offsetY: Float
  ) {
    opening.set(window)
    this.radiusPx = radiusPx
    contentScaleX = scaleX
    contentScaleY = scaleY
    this.contentOffsetX = offsetX
    this.contentOffsetY = offsetY
    if (!hasOpening) {
      hasOpening = true
      // Clipping is switched on only on the first apply(); reset() switches it off.
      setClipToOutline(true)
    }
    // The outline provider reads opening and radiusPx, so the cached outline must be rebuilt after
    // each change.
    invalidateOutline()
    invalidate()
  }

  // Host-supplied card art; the rects are copied.
  fun setCardContent(
    bitmap: Bitmap?,
    frame: RectF,
    imageNorm: RectF?
  ) {
    cardContentBitmap = bitmap
    cardContentFrame = RectF(frame)
    cardImageNorm = imageNorm?.let { RectF(it) }
    invalidate()
  }

  fun reset() {
    // Without an opening this returns early, so card content or a handed-off flag set before any
    // apply() is kept.
    if (!hasOpening) return
    hasOpening = false
    setClipToOutline(false)
    contentScaleX = 1f
    contentScaleY = 1f
    contentOffsetX = 0f
    contentOffsetY = 0f
    cardContentBitmap = null
    cardContentFrame = null
    cardImageNorm = null
    cardContentOpacity = 0f
    isHandedOff = false
    invalidateOutline()
    invalidate()
  }

  /**
   * Left empty so Android layout never moves children that React Native has placed.
   */
  override fun onLayout(
    changed: Boolean,
    l: Int,
    t: Int,
    r: Int,
    b: Int
  ) {
    // Children are positioned by React Native's layout.
  }

  override fun onMeasure(
    widthMeasureSpec: Int,
    heightMeasureSpec: Int
  ) {
    // Take exactly the size given by the measure specs.
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
  }

  // While an opening is active, the children and the card art are drawn with the offset and
  // scale passed to apply().
  override fun dispatchDraw(canvas: Canvas) {
    // Children and card art are both skipped, whether or not an opening is active.
    if (isHandedOff) return
    if (!hasOpening) {
      super.dispatchDraw(canvas)
      return
    }
    // Saved so the offset and scale apply only to the children and card art drawn below.
    val sc = canvas.save()
    canvas.translate(contentOffsetX, contentOffsetY)
    // The scale comes after the translate, so the offset is in unscaled pixels. With offset (10,
    // 0) and scale 2, a child point at x = 5 lands at 20.
    canvas.scale(contentScaleX, contentScaleY)
    super.dispatchDraw(canvas)
    // Drawn after the children so the card art covers them, in the same offset and scale.
    drawCardContent(canvas)
    canvas.restoreToCount(sc)
  }

  // Draws the whole card bitmap into its frame at the current opacity, then its image region
  // at full opacity.
  private fun drawCardContent(canvas: Canvas) {
    val bm = cardContentBitmap ?: return
    val frame = cardContentFrame ?: return
    if (bm.isRecycled) return

    val opacity = cardContentOpacity
    if (opacity > 0f) {
      // For example, an opacity of 0.5 gives an alpha of 127.
      contentPaint.alpha = (opacity * 255f).toInt().coerceIn(0, 255)
      canvas.drawBitmap(bm, null, frame, contentPaint)
    }

    // The image rect is given as fractions of the card, both in the bitmap and in the frame.
    val norm = cardImageNorm ?: return
    // For example, with fractions 0.25 to 0.75 on a 200 px wide bitmap, the source runs from x =
    // 50 to 150.
    imageSrc.set(
      (norm.left * bm.width).toInt(),
      (norm.top * bm.height).toInt(),
      (norm.right * bm.width).toInt(),
      (norm.bottom * bm.height).toInt()
    )
    imageDst.set(
      frame.left + norm.left * frame.width(),
      frame.top + norm.top * frame.height(),
      frame.left + norm.right * frame.width(),
      frame.top + norm.bottom * frame.height()
    )
    // The image region is drawn opaque whatever cardContentOpacity is.
    contentPaint.alpha = 255
    canvas.drawBitmap(bm, imageSrc, imageDst, contentPaint)
  }
}
