/*
 * Defines the SharedElement module, whose functions pass a token to SharedElementRegistry: arm
 * runs synchronously, while dismiss and release run on the main queue.
 */
package expo.modules.sharedelement

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SharedElementModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SharedElement")
    Constant("isSupported") { true }

    // Runs synchronously, and its result is whatever the registry's arm call returns.
    Function("arm") { sourceGroupId: String, token: String ->
      SharedElementRegistry.arm(sourceGroupId, token)
    }

    // Resolves false rather than failing when no screen is registered under this token.
    AsyncFunction("dismiss") { token: String ->
      SharedElementRegistry.screen(token)?.dismiss() ?: false
    }.runOnQueue(Queues.MAIN)

    // Runs on the main queue, like dismiss.
    AsyncFunction("release") { token: String ->
      SharedElementRegistry.releaseSource(token)
    }.runOnQueue(Queues.MAIN)
  }
}
