/*
 * Uses the cellular permission module through the host, as JavaScript would. It expects the cached
 * state and snapshot to read as not restricted, and expects the first onStateChange listener to
 * start observing and get the current state at once.
 */
package expo.modules.cellularpermission

import com.valtavik.yard.host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CellularPermissionTest {
  @Test
  fun cachedStateSnapshotAndStateChangeWhenObservingStarts() {
    assertEquals("notRestricted", host.call("CellularPermission", "getCachedState"))
    assertEquals(
      mapOf("state" to "notRestricted", "hasObservedDecision" to true),
      host.call("CellularPermission", "getCachedSnapshot")
    )
    val events = mutableListOf<Map<String, Any?>?>()
    host.addListener("CellularPermission", "onStateChange") { events += it }
    assertEquals(listOf(mapOf("state" to "notRestricted")), events)
  }
}
