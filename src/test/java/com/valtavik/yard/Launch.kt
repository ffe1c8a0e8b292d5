package com.valtavik.yard

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the launcher activity that the manifest names, as a phone's launcher would. */
fun launchApp(): MainActivity {
  val app = RuntimeEnvironment.getApplication()
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
  return Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
}

/** The host that the application built: its modules, used by name as JavaScript would. */
val host: AppContext
  get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.appContext

/** The root view of the main component, where JavaScript's views go. */
val Activity.reactRoot: ViewGroup
  get() = window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

/** Lets [count] frames of 16 ms pass on the main looper (with ShadowChoreographer paused, one vsync each). */
fun frames(count: Int = 1) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
