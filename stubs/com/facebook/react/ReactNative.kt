// Stand-in for React Native's application side (React Native is the host program, see README):
// the activity delegate, the application's host and the start of React Native.
package com.facebook.react

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.kotlin.AppContext
import org.json.JSONObject

open class ReactActivityDelegate(protected val activity: ReactActivity, val mainComponentName: String?) {
  /** Takes the application's host, then shows the main component's root view; React Native, here the caller, places its views. */
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost
    activity.setContentView(
      object : ViewGroup(activity) {
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit
      })
  }
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** Holds the modules that the host created; the start and the tests reach them through [appContext]. */
class ReactHost(val appContext: AppContext)

/** The module classes that autolinking finds in the project's expo-module.config.json. */
class PackageList(private val application: Application) {
  val packages: ArrayList<Class<*>>
    get() {
      val stream = application.javaClass.classLoader!!.getResourceAsStream("expo-module.config.json")
      val modules = JSONObject(stream.bufferedReader().use { it.readText() })
        .getJSONObject("android").getJSONArray("modules")
      return (0 until modules.length()).mapTo(ArrayList()) { Class.forName(modules.getString(it)) }
    }
}

object ReactNativeApplicationEntryPoint {
  /** The release level that React Native was loaded with; null until [loadReactNative]. */
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}
