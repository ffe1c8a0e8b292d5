/*
 * Registers SharedElementScreenView as a native view for JavaScript under the name
 * SharedElementScreen, declaring its events and props, where each prop setter receives the view
 * instance and the value sent from JavaScript.
 */
package expo.modules.sharedelement

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * Screen module — registers the SharedElementScreen view.
 */
class SharedElementScreenModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SharedElementScreen")
    View(SharedElementScreenView::class) {
      UseCSSProps()

      // Declares the event names the view can dispatch to JavaScript listeners.
      Events("onTransitionEnd", "onDismiss", "onHeroUnavailable")

      // A null value from an unset or cleared prop is passed to the view unchanged.
      Prop("groupId") { view: SharedElementScreenView, value: String? ->
        view.groupId = value
      }

      // gestureEnabled is accepted but ignored on Android.
      Prop("gestureEnabled") { _: SharedElementScreenView, _: Boolean -> }
    }
  }
}
