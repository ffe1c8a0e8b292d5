// Stand-in for Expo's module runtime (part of the host program, see README): the base of a module's
// native view, a ViewGroup that React Native lays out.
package expo.modules.kotlin.views

import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.AppContext

abstract class ExpoView(context: Context, val appContext: AppContext) : ViewGroup(context)
