// Stand-in for React Native's default New Architecture entry point and activity delegate (React
// Native is the host program, see README).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Fabric, the New Architecture's renderer, is on once React Native is loaded. */
  var fabricEnabled = false
    internal set

  /** Set by the application before React Native loads. */
  lateinit var releaseLevel: ReleaseLevel
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean
) : ReactActivityDelegate(activity, mainComponentName)
