package expo.modules.sharedelement

import android.graphics.Bitmap
import android.graphics.Rect

/** Captured state of the source card: its shape, image rect, card image and backdrop. */
internal class SharedElementSource(
  val token: String,
  var backdrop: Bitmap?,
  val backdropRect: Rect,
  var slotOriginal: SlotOriginal?,
  val cardImage: Bitmap?,
  val cardRect: Rect,
  val cardCornerRadiusPx: Float,
  val imageRect: Rect
)
