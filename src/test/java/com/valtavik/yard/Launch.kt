package com.valtavik.yard

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the launcher activity that the manifest names, as a phone's launcher would. */
fun launchApp(): MainActivity {
  val app = RuntimeEnvironment.getApplication()
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
  return Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
}
