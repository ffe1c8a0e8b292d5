// Stand-in for Expo's module runtime (part of the host program, see README): a view event, named
// after its property, sent to the listeners that the host holds for the view.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (T) -> Unit =
    { thisRef.appContext.dispatchViewEvent(thisRef, property.name, it) }
}
