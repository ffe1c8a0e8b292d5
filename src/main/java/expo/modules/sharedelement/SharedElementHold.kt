package expo.modules.sharedelement

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup

/**
 * Briefly covers the window with a software snapshot of the source: its
 * backdrop bitmap plus the slot's original image, drawn in the window's
 * decor overlay.
 */
internal object SharedElementHold {
  private const val FRAMES = 2
  private const val TIMEOUT_MS = 300L

  /**
   * Cover the window with the source snapshot. The overlay is removed after
   * [FRAMES] more animation frames, or after [TIMEOUT_MS] at the latest.
   */
  fun cover(
    activity: Activity,
    source: SharedElementSource
  ) {
    val decor = activity.window?.decorView as? ViewGroup ?: return
    val backdrop = source.backdrop?.takeIf { !it.isRecycled } ?: return
    if (decor.width <= 0 || decor.height <= 0) return
    val view = HoldView(activity, source, backdrop)
    // Overlay children are not laid out by the decor, so the view is sized here to the full
    // window.
    view.layout(0, 0, decor.width, decor.height)
    val removeOverlay = Runnable { decor.overlay.remove(view) }

    // Count down animation frames before removing the overlay.
    var remaining = FRAMES
    val frame =
      object : Runnable {
        override fun run() {
          // Post-decrement: with FRAMES = 2 the runnable reposts twice and removes the overlay on
          // its third run.
          if (remaining-- > 0) {
            decor.postOnAnimation(this)
          } else {
            removeOverlay.run()
          }
        }
      }
    decor.overlay.add(view)
    decor.postOnAnimation(frame)
    // Safety ceiling: the overlay is gone by then at the latest.
    decor.postDelayed(removeOverlay, TIMEOUT_MS)
  }

  /** Draws the source's backdrop and slot image into the rects the source reports. */
  private class HoldView(
    context: Context,
    private val source: SharedElementSource,
    private val backdrop: Bitmap
  ) : View(context) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()

    override fun onDraw(canvas: Canvas) {
      if (backdrop.isRecycled) return
      // dst is reused, so each draw first resets it from the source's current rect.
      dst.set(source.backdropRect)
      canvas.drawBitmap(backdrop, null, dst, paint)
      val slot = source.slotOriginal ?: return
      if (slot.bitmap.isRecycled) return
      val card = source.cardRect
      // Maps the fractional crop into the card rect. For example, left 0.5 on a card from 100 to
      // 300 gives 200.
      dst.set(
        card.left + slot.fraction.left * card.width(),
        card.top + slot.fraction.top * card.height(),
        card.left + slot.fraction.right * card.width(),
        card.top + slot.fraction.bottom * card.height()
      )
      canvas.drawBitmap(
        slot.bitmap,
        null,
        dst,
        paint
      )
    }
  }
}
