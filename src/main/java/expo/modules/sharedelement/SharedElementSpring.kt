/*
 * Runs a damped spring on the Choreographer frame clock. The spring moves a progress value toward
 * a target and pulls an x and y offset back to zero. animateTo sets the target and the velocities,
 * then starts a chain of frame callbacks. Each tick integrates all three values and reports them
 * through onTick, and the chain ends with onSettle once they are near rest. set and reset stop the
 * chain and write the state directly.
 */
package expo.modules.sharedelement

import android.view.Choreographer
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

internal class SharedElementSpring(
  private val onTick: (progress: Float, offsetX: Float, offsetY: Float) -> Unit,
  private val onSettle: (endProgress: Float) -> Unit,
) {
  private companion object {
    const val STIFFNESS = 2000f
    const val DAMPING_RATIO = 1.0f
    const val START_KICK = 11f
    const val MAX_STEP_SECONDS = 1f / 240f
    const val MAX_DELTA_SECONDS = 1f / 30f
  }

  private val callback = Choreographer.FrameCallback { frameTimeNanos -> tick(frameTimeNanos) }
  private var running = false
  /**
   * Zero means no frame time is recorded yet, so the next tick only records one and waits a frame.
   */
  private var lastFrameNanos = 0L

  private var targetProgress = 0f
  var progress = 0f
    private set
  private var progressVelocity = 0f

  var offsetX = 0f
    private set
  private var offsetVelocityX = 0f

  var offsetY = 0f
    private set
  private var offsetVelocityY = 0f

  val isAnimating: Boolean
    get() = running

  fun set(progress: Float, offsetX: Float, offsetY: Float) {
    stop()
    this.progress = progress
    this.offsetX = offsetX
    this.offsetY = offsetY
    progressVelocity = 0f
    offsetVelocityX = 0f
    offsetVelocityY = 0f
    onTick(progress, offsetX, offsetY)
  }

  /**
   * Unlike set, this does not report the new state through onTick.
   */
  fun reset(progress: Float) {
    stop()
    this.progress = progress
    offsetX = 0f
    offsetY = 0f
    progressVelocity = 0f
    offsetVelocityX = 0f
    offsetVelocityY = 0f
  }

  fun animateTo(target: Float, progressVelocity: Float, offsetVelocityX: Float, offsetVelocityY: Float) {
    targetProgress = target
    val delta = target - progress
    // A zero start velocity gets a kick towards the target so the spring starts moving visibly.
    this.progressVelocity =
      if (progressVelocity == 0f && abs(delta) > 0.01f) {
        if (delta > 0f) START_KICK else -START_KICK
      } else {
        progressVelocity
      }
    this.offsetVelocityX = offsetVelocityX
    this.offsetVelocityY = offsetVelocityY

    val settled =
      abs(progress - target) < 0.0005f &&
        offsetX == 0f &&
        offsetY == 0f
    if (settled) {
      // A running frame chain stops here too, or it would settle a second time.
      stop()
      progress = target
      onTick(progress, offsetX, offsetY)
      onSettle(progress)
      return
    }

    // A chain that is already running picks up the new target and velocities on its next frame.
    if (running) return
    running = true
    lastFrameNanos = 0L
    Choreographer.getInstance().postFrameCallback(callback)
  }

  fun stop() {
    if (!running) return
    running = false
    lastFrameNanos = 0L
    Choreographer.getInstance().removeFrameCallback(callback)
  }

  private fun tick(frameTimeNanos: Long) {
    if (!running) return
    // The first frame has no earlier time to measure against, so it only stores the timestamp.
    if (lastFrameNanos == 0L) {
      lastFrameNanos = frameTimeNanos
      Choreographer.getInstance().postFrameCallback(callback)
      return
    }

    // For example, a 50 ms gap between frames is clamped to 1/30 s, which the loop below splits
    // into about eight steps of 1/240 s.
    var remaining = min((frameTimeNanos - lastFrameNanos) / 1_000_000_000f, MAX_DELTA_SECONDS)
    lastFrameNanos = frameTimeNanos

    // With unit mass and a damping ratio of 1 this gives critical damping, about 89.4 for a
    // stiffness of 2000.
    val dampingScale = 2f * DAMPING_RATIO * sqrt(STIFFNESS)
    // Integrate in small fixed sub-steps for stability.
    while (remaining > 0f) {
      val step = min(remaining, MAX_STEP_SECONDS)
      remaining -= step

      val forceP = -STIFFNESS * (progress - targetProgress) - dampingScale * progressVelocity
      // Velocity is updated before position, so each position step uses the new velocity.
      progressVelocity += forceP * step
      progress += progressVelocity * step

      val forceX = -STIFFNESS * offsetX - dampingScale * offsetVelocityX
      offsetVelocityX += forceX * step
      offsetX += offsetVelocityX * step

      val forceY = -STIFFNESS * offsetY - dampingScale * offsetVelocityY
      offsetVelocityY += forceY * step
      offsetY += offsetVelocityY * step
    }

    // Offsets settle under much looser limits than progress.
    val pSettled = abs(progress - targetProgress) < 0.004f && abs(progressVelocity) < 0.3f
    val oSettled =
      abs(offsetX) < 3f &&
        abs(offsetY) < 3f &&
        abs(offsetVelocityX) < 60f &&
        abs(offsetVelocityY) < 60f
    if (pSettled && oSettled) {
      // All values are snapped exactly, so onSettle receives the exact target and the offsets end
      // at zero.
      progress = targetProgress
      offsetX = 0f
      offsetY = 0f
      progressVelocity = 0f
      offsetVelocityX = 0f
      offsetVelocityY = 0f
      stop()
      onTick(progress, offsetX, offsetY)
      onSettle(progress)
      return
    }

    onTick(progress, offsetX, offsetY)
    Choreographer.getInstance().postFrameCallback(callback)
  }
}
