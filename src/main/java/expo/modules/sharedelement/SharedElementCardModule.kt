package expo.modules.sharedelement

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * Exposes `<SharedElementCard>` to JS. This module only registers the view.
 */
class SharedElementCardModule : Module() {
  override fun definition() =
    ModuleDefinition {
      // JS reaches the view by this name, so renaming it breaks the JS side.
      Name("SharedElementCard")

      View(SharedElementCardView::class) {
        // Enable CSS props styling on the view.
        UseCSSProps()
      }
    }
}
