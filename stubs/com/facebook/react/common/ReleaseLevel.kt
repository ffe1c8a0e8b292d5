// Stand-in for React Native's release levels (React Native is the host program, see README).
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE
}
