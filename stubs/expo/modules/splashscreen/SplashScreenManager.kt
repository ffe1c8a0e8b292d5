// Stand-in for Expo's splash screen (part of the host program, see README): it notes the activity
// that the splash screen is registered on and shows nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
