/*
 * A view that marks a shared-element node: it takes its parent's full measure specs, lays out
 * nothing, and exposes its window rectangle, on-screen fraction and hero eligibility for the
 * registry's lookups. It sits in SharedElementRegistry under groupId only while attached, and
 * moves when the id changes. An ACTION_DOWN on a SOURCE node records it as the last touch, so the
 * registry can pick the tapped copy among same-group candidates.
 */
package expo.modules.sharedelement

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactPointerEventsView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

internal class SharedElementNodeView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext), ReactPointerEventsView {

  internal var cornerRadiusDp = 0f
  private val location = IntArray(2)

  internal var role: NodeRole = NodeRole.SOURCE
  internal var part: NodePart = NodePart.IMAGE
  internal var heroEnabled = true
  internal var matchesSource = true

  internal var groupId: String? = null
    set(value) {
      if (field == value) return
      // Leaving the old group first keeps the node in one group at a time; a detached node
      // registers later in onAttachedToWindow.
      field?.let { SharedElementRegistry.unregisterNode(this, it) }
      field = value
      if (value != null && isAttachedToWindow) {
        SharedElementRegistry.registerNode(this, value)
      }
    }

  override var pointerEvents: PointerEvents = PointerEvents.AUTO

  internal val cornerRadiusPx: Float
    get() = cornerRadiusDp * resources.displayMetrics.density

  /**
   * A zero-width or zero-height node is never eligible, even if shown.
   */
  internal val isHeroEligible: Boolean
    get() = heroEnabled && isAttachedToWindow && isShown && width > 0 && height > 0

  internal fun windowRect(out: Rect) {
    getLocationInWindow(location)
    out.set(
      location[0],
      location[1],
      location[0] + width,
      location[1] + height
    )
  }

  // Fraction of this node's area that lies within the screen bounds.
  internal val visibleFraction: Float
    get() {
      val rect = Rect()
      windowRect(rect)
      val screen = resources.displayMetrics
      val area = rect.width().toFloat() * rect.height()
      if (area <= 0f) return 0f
      // intersect shrinks rect to the overlap; e.g. a 100x100 rect at x = -50 has area 10000,
      // overlap 50x100, giving 0.5.
      if (!rect.intersect(0, 0, screen.widthPixels, screen.heightPixels)) return 0f
      return (rect.width().toFloat() * rect.height()) / area
    }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Measure to fill the parent's constraints, whatever the spec mode.
    setMeasuredDimension(
      View.MeasureSpec.getSize(widthMeasureSpec),
      View.MeasureSpec.getSize(heightMeasureSpec)
    )
  }

  /**
   * Children are never positioned by this view.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit

  // A press on source media is a candidate navigation push. Stamp this source node so the
  // registry can pick the tapped copy when several candidates share a group.
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN && role == NodeRole.SOURCE) {
      SharedElementRegistry.noteTouch(this)
    }
    return super.dispatchTouchEvent(event)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    groupId?.let { SharedElementRegistry.registerNode(this, it) }
  }

  override fun onDetachedFromWindow() {
    // Unregistering also clears the registry's touched reference when it points at this node.
    groupId?.let { SharedElementRegistry.unregisterNode(this, it) }
    super.onDetachedFromWindow()
  }
}
