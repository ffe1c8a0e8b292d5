package expo.modules.glassdistortion

import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Glass distortion module; exposes whether the effect is available (Android 13+).
 */
class GlassDistortionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GlassDistortion")
    // Uses the same API 33 gate as the coordinator, which does nothing below it.
    Constants(
      "isAvailable" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU),
    )

  }
}
