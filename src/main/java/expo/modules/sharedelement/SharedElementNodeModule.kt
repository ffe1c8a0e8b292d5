/*
 * Registers a native view type named SharedElementNode and copies each JavaScript prop onto a
 * field of SharedElementNodeView, turning the role and part strings into enum values and the
 * pointer-events string into a PointerEvents value.
 */
package expo.modules.sharedelement

import com.facebook.react.uimanager.PointerEvents
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class SharedElementNodeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SharedElementNode")

    View(SharedElementNodeView::class) {
      UseCSSProps()

      Prop("groupId") { view: SharedElementNodeView, value: String? ->
        view.groupId = value
      }
      // Only the exact string "target" selects TARGET; any other value, including a misspelling,
      // becomes SOURCE.
      Prop("heroRole") { view: SharedElementNodeView, value: String ->
        view.role = if (value == "target") NodeRole.TARGET else NodeRole.SOURCE
      }
      // Only "card" selects CARD; every other string falls back to IMAGE.
      Prop("part") { view: SharedElementNodeView, value: String ->
        view.part = if (value == "card") NodePart.CARD else NodePart.IMAGE
      }
      // The value is stored unchanged, with no unit conversion in this module.
      Prop("cornerRadius") { view: SharedElementNodeView, value: Float ->
        view.cornerRadiusDp = value
      }
      Prop("enabled") { view: SharedElementNodeView, value: Boolean ->
        view.heroEnabled = value
      }
      Prop("matchesSource") { view: SharedElementNodeView, value: Boolean ->
        view.matchesSource = value
      }
      Prop("pointerEvents") { view: SharedElementNodeView, value: String? ->
        view.pointerEvents = PointerEvents.parsePointerEvents(value)
      }
    }
  }
}
