package expo.modules.sharedelement

/** Which side of the transition a node plays. */
enum class NodeRole {
  /**
   * The side the transition starts from; TARGET is the other.
   */
  SOURCE,
  TARGET
}
