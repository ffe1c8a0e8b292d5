/*
 * Boots the React Native host for the app. onCreate sets the New Architecture release level, loads
 * React Native and then notifies the Expo lifecycle dispatcher, and configuration changes go to
 * that same dispatcher. The host is built lazily on first use from the autolinked package list.
 */
package com.valtavik.yard

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        this.applicationContext,
        packageList =
            PackageList(this).packages.apply {
            })
  }

  override fun onCreate() {
    super.onCreate()
    // Uppercasing gives "STABLE", and an unknown name also falls back to STABLE, so the level is
    // always STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (_: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    // The release level is assigned before React Native is loaded.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
