package expo.modules.sharedelement

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal const val SE_TAG = "SharedElement"

internal fun seSmoothstep(edge0: Float, edge1: Float, value: Float): Float {
  if (edge1 <= edge0) return if (value < edge0) 0f else 1f
  val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
  // Eases with zero slope at both ends, so t = 0.25 gives 0.15625.
  return t * t * (3f - 2f * t)
}

// The activity that a view's context belongs to, through any ContextWrapper around it.
internal tailrec fun findActivity(context: Context?): Activity? =
  when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
  }
