package expo.modules.sharedelement

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A captured bitmap of a slot together with its box given as fractions.
 */
internal class SlotOriginal(
  val bitmap: Bitmap,
  val fraction: RectF,
)
