// Stand-in for React Native's pointer events (React Native is the host program, see README).
package com.facebook.react.uimanager

enum class PointerEvents {
  NONE,
  BOX_NONE,
  BOX_ONLY,
  AUTO;

  companion object {
    /** Reads the style value `pointerEvents`; null and unknown values give AUTO. */
    @JvmStatic
    fun parsePointerEvents(pointerEventsStr: String?): PointerEvents =
      when (pointerEventsStr) {
        "none" -> NONE
        "box-none" -> BOX_NONE
        "box-only" -> BOX_ONLY
        else -> AUTO
      }
  }
}

/** A view that tells React Native's touch handling which pointer events it takes. */
interface ReactPointerEventsView {
  val pointerEvents: PointerEvents
}
