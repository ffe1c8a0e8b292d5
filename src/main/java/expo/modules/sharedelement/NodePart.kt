package expo.modules.sharedelement

/** Which part of a shared element a node reports: the card or its image. */
enum class NodePart {
  /**
   * The whole card, as opposed to its IMAGE region.
   */
  CARD,
  IMAGE
}
