package expo.modules.sharedelement

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Downsampled software bitmaps of a view.
 */
internal object HeroCapture {
  /** Draws [view] into a bitmap scaled by [scale]; null if the view has no size or drawing fails. */
  fun capture(view: View, scale: Float): Bitmap? {
    val w = view.width
    val h = view.height
    if (w <= 0 || h <= 0) return null
    return runCatching {
      // max(1, …) keeps a small scale from giving a zero dimension, e.g. 100 px at 0.004 rounds to
      // 0 and becomes 1.
      val bm = Bitmap.createBitmap(max(1, (w * scale).roundToInt()), max(1, (h * scale).roundToInt()), Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bm)
      // The view draws at full size, so the canvas shrinks it to fit the bitmap.
      canvas.scale(scale, scale)
      view.draw(canvas)
      bm
    }.onFailure { Log.w(SE_TAG, "capture failed", it) }.getOrNull()
  }
}
