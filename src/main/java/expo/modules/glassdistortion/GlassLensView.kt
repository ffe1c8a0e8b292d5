/*
 * Marks a transparent, non-drawing, non-interactive region for GlassCaptureCoordinator. The view
 * registers itself while attached to a window and tells the coordinator when it gets a usable
 * size. Its Double fields hold lens settings with defaults, and nothing in this class reads them.
 */
package expo.modules.glassdistortion

import android.content.Context
import android.graphics.Color
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class GlassLensView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  var cornerRadiusDp: Double = 0.0
  var refractionDp: Double = 9.0
  var blurRadiusDp: Double = 7.0
  var aberration: Double = 0.30
  var rimWidthDp: Double = 12.0

  init {
    // The view paints nothing itself, so its own drawing pass is skipped.
    setWillNotDraw(true)
    setBackgroundColor(Color.TRANSPARENT)
    isClickable = false
    isFocusable = false
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    GlassCaptureCoordinator.registerLens(this)
  }

  override fun onDetachedFromWindow() {
    // Unregistering comes before super, the reverse of the order in attach.
    GlassCaptureCoordinator.unregisterLens(this)
    super.onDetachedFromWindow()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Takes the size given by the parent as is.
    setMeasuredDimension(
      View.MeasureSpec.getSize(widthMeasureSpec),
      View.MeasureSpec.getSize(heightMeasureSpec),
    )
  }

  // No children to position.
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // A width or height of 0 or 1 pixel is not reported, so 0x300 is skipped and 2x2 notifies.
    if (w > 1 && h > 1) {
      GlassCaptureCoordinator.onLensLayoutChanged()
    }
  }

  // Layout requests are ignored.
  override fun requestLayout() = Unit
}
