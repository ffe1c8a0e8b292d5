/*
 * Exposes a CellularPermission module that always reports a fixed notRestricted state. The cached
 * getters return it, and each time JavaScript starts observing, one onStateChange event with the
 * same state is sent.
 */
package expo.modules.cellularpermission

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CellularPermissionModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("CellularPermission")
      Events("onStateChange")

      OnStartObserving {
        sendEvent("onStateChange", mapOf("state" to "notRestricted"))
      }

      Function<Any>("getCachedState") { "notRestricted" }

      Function<Any>("getCachedSnapshot") {
        mapOf("state" to "notRestricted", "hasObservedDecision" to true)
      }
    }
}
