// Stand-in for Expo's module runtime (part of the host program, see README): the queues that an
// AsyncFunction runs on.
package expo.modules.kotlin.functions

enum class Queues {
  /** The main looper. */
  MAIN
}
