/*
 * Registers the GlassBackdropSource module, backs its view with GlassBackdropSourceView and
 * enables CSS-style props on that view.
 */
package expo.modules.glassdistortion

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class GlassBackdropSourceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GlassBackdropSource")

    View(GlassBackdropSourceView::class) {
      UseCSSProps()
    }
  }
}
