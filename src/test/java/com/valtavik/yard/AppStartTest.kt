/*
 * Launches the manifest's launcher activity under Robolectric and checks the start. The test
 * expects React Native loaded at the stable release level, the application and activity handed to
 * Expo's lifecycle dispatcher and splash screen, "main" as the component, and exactly eight
 * modules. Other tests read two module constants and set the reported SDK level: a back press
 * should finish the activity only above Android 11 (R).
 */
package com.valtavik.yard

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsFromTheManifest() {
    val activity = launchApp()
    val app = activity.application as MainApplication
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    assertSame(activity, SplashScreenManager.activity)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    // reactHost is held by a lazy delegate. Checking the delegate by reflection proves the start
    // itself built the host; reading reactHost on the next line would build it anyway.
    assertTrue(ReflectionHelpers.getField<Lazy<*>>(app, "reactHost\$delegate").isInitialized())
    val host = app.reactHost.appContext
    assertEquals(
      setOf(
        "CellularPermission", "GlassDistortion", "GlassBackdropSource", "GlassLens",
        "SharedElement", "SharedElementNode", "SharedElementCard", "SharedElementScreen"
      ),
      host.moduleNames
    )
    println("Started ${activity.javaClass.name}, main component \"${activity.reactActivityDelegate.mainComponentName}\"")
    for (name in host.moduleNames) println("  module $name ${host.constants(name)}")

    // A copy of the current configuration differs only in orientation, so assertSame shows the
    // dispatcher keeps the very object passed to onConfigurationChanged.
    val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(landscape)
    assertSame(landscape, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun glassAndSharedElementSayTheyWorkHere() {
    assertEquals(true, host.constants("GlassDistortion")["isAvailable"])
    assertEquals(true, host.constants("SharedElement")["isSupported"])
  }

  @Test
  fun backMovesTheTaskBackUpToAndroid11AndFinishesLater() {
    // SDK_INT is static and outlives this test, so the finally block sets a level above R again
    // before the second launch, even if the first part fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = launchApp()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    val activity = launchApp()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
