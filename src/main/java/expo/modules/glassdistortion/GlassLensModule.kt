/*
 * Exposes a native view named GlassLens to Expo and backs it with GlassLensView. Each prop setter
 * only copies a number from JavaScript into a matching field on the view, without validation,
 * conversion or a redraw request.
 */
package expo.modules.glassdistortion

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class GlassLensModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GlassLens")

    View(GlassLensView::class) {
      UseCSSProps()

      // The value is stored unchanged, and the view defaults to 0.0 if this prop is never set.
      Prop("cornerRadius") { view: GlassLensView, value: Double ->
        view.cornerRadiusDp = value
      }

      Prop("refraction") { view: GlassLensView, value: Double ->
        view.refractionDp = value
      }

      Prop("blurRadius") { view: GlassLensView, value: Double ->
        view.blurRadiusDp = value
      }

      Prop("aberration") { view: GlassLensView, value: Double ->
        view.aberration = value
      }

      Prop("rimWidth") { view: GlassLensView, value: Double ->
        view.rimWidthDp = value
      }
    }
  }
}
