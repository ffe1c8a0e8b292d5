package expo.modules.sharedelement

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SharedElementModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SharedElement")
    Constant("isSupported") { true }

    // Synchronous, unlike dismiss and release, so JS receives the result immediately.
    Function("arm") { tag: String, sharedTag: String ->
      SharedElementRegistry.arm(tag, sharedTag)
    }

    // Resolves false rather than failing when no screen is registered under this tag.
    AsyncFunction("dismiss") { tag: String ->
      SharedElementRegistry.screen(tag)?.dismiss() ?: false
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("release") { tag: String ->
      SharedElementRegistry.releaseSource(tag)
    }.runOnQueue(Queues.MAIN)
  }
}
