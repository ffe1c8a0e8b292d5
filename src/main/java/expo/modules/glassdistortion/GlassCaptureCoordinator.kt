package expo.modules.glassdistortion

import android.os.Build
import android.view.Choreographer
import android.view.View
import java.lang.ref.WeakReference

/**
 * Pairs a [GlassBackdropSourceView] with the [GlassLensView]s registered on top of it and
 * updates the source's lens data every frame via [Choreographer].
 *
 * Lens geometry is read from the lenses' on-screen positions every frame. Up to two lenses
 * are packed into the source's lens array (see [GlassBackdropSourceView.applyLenses]).
 */
object GlassCaptureCoordinator {
  private val sources = mutableListOf<WeakReference<GlassBackdropSourceView>>()
  private val lenses = mutableListOf<WeakReference<GlassLensView>>()
  private var frameCallback: Choreographer.FrameCallback? = null

  private val tmpSourceLoc = IntArray(2)
  private val tmpLensLoc = IntArray(2)

  /** [lensesPx] reused across frames: 2 lenses x 5 floats (left, top, width, height, corner radius). */
  private val lensesPx = FloatArray(10)

  fun registerSource(source: GlassBackdropSourceView) {
    // Drops cleared references and any earlier entry for this source, so re-registering moves it
    // to the end, where renderFrame looks first.
    sources.removeAll { it.get() == null || it.get() === source }
    sources.add(WeakReference(source))
    updateCallback()
  }

  fun unregisterSource(source: GlassBackdropSourceView) {
    sources.removeAll { it.get() == null || it.get() === source }
    updateCallback()
  }

  fun registerLens(lens: GlassLensView) {
    lenses.removeAll { it.get() == null || it.get() === lens }
    lenses.add(WeakReference(lens))
    updateCallback()
  }

  fun unregisterLens(lens: GlassLensView) {
    lenses.removeAll { it.get() == null || it.get() === lens }
    updateCallback()
  }

  /** Call when any registered [GlassLensView]'s layout changes (size/position/visibility). */
  fun onLensLayoutChanged() {
    // Geometry is read every frame anyway; this only re-checks whether the loop should run.
    updateCallback()
  }

  private fun updateCallback() {
    // Below API 33 the frame loop is never started, matching the module's isAvailable constant.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val sourceAttached = sources.any { it.get()?.isAttachedToWindow == true }
    val anyLensAttached = lenses.any { it.get()?.isAttachedToWindow == true }
    val shouldRun = sourceAttached && anyLensAttached

    // The loop runs only while some source and some lens are both attached; it stops only when a
    // register, unregister or layout call re-checks this.
    if (shouldRun && frameCallback == null) {
      val cb = Choreographer.FrameCallback { tick() }
      frameCallback = cb
      Choreographer.getInstance().postFrameCallback(cb)
    } else if (!shouldRun && frameCallback != null) {
      frameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
      frameCallback = null
    }
  }

  private fun lensReady(lens: GlassLensView?): Boolean =
    lens != null &&
      lens.isAttachedToWindow &&
      lens.visibility == View.VISIBLE &&
      lens.width > 1 &&
      lens.height > 1

  private fun tick() {
    // A null callback means the loop was stopped, so return without re-posting.
    val cb = frameCallback ?: return
    try {
      renderFrame()
    } finally {
      // Re-post only while this callback is still the active one; updateCallback() may have
      // stopped or replaced it during the frame.
      if (frameCallback === cb) {
        Choreographer.getInstance().postFrameCallback(cb)
      }
    }
  }

  private fun renderFrame() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

    // Pick the most recently registered attached source with a usable size.
    val activeSource = sources.asReversed()
      .mapNotNull { it.get() }
      .firstOrNull { it.isAttachedToWindow && it.width > 1 && it.height > 1 }
      ?: return

    val attached = lenses.mapNotNull { it.get() }.filter { lensReady(it) }

    if (attached.isEmpty()) {
      // No ready lens: upload an empty lens array with the default params.
      activeSource.applyLenses(FloatArray(0), 18f, 5f, 0.4f, 20f)
      return
    }

    // Lens rects are stored relative to the source: a lens at window (120, 300) over a source at
    // (20, 100) gives left 100, top 200.
    activeSource.getLocationInWindow(tmpSourceLoc)
    val sx = tmpSourceLoc[0]
    val sy = tmpSourceLoc[1]

    // Reset the whole array so stale data from lenses that have since detached doesn't leak
    // into this frame's upload.
    lensesPx.fill(0f)

    var maxRefraction = 18f
    var maxBlur = 5f
    var maxAberration = 0.4f
    var maxRimWidth = 20f

    // Sort left-to-right for deterministic lens slot assignment.
    val sortedLenses = attached.sortedBy {
      it.getLocationInWindow(tmpLensLoc)
      tmpLensLoc[0]
    }

    for ((slot, lens) in sortedLenses.withIndex()) {
      if (slot >= 2) break // extra lenses are simply ignored
      lens.getLocationInWindow(tmpLensLoc)
      // Slot 0 fills indices 0-4 and slot 1 fills indices 5-9.
      val base = slot * 5
      lensesPx[base] = (tmpLensLoc[0] - sx).toFloat()
      lensesPx[base + 1] = (tmpLensLoc[1] - sy).toFloat()
      lensesPx[base + 2] = lens.width.toFloat()
      lensesPx[base + 3] = lens.height.toFloat()
      // Corner radius is converted from dp to px, e.g. 12dp at density 2.5 gives 30px.
      lensesPx[base + 4] =
        (activeSource.resources.displayMetrics.density * lens.cornerRadiusDp).toFloat()

      // Effect params are shared by all lenses: use the largest value of any lens,
      // never below the defaults.
      maxRefraction = maxOf(maxRefraction, lens.refractionDp.toFloat())
      maxBlur = maxOf(maxBlur, lens.blurRadiusDp.toFloat())
      maxAberration = maxOf(maxAberration, lens.aberration.toFloat())
      maxRimWidth = maxOf(maxRimWidth, lens.rimWidthDp.toFloat())
    }

    // With 2 or more lenses upload the full packed array, otherwise only the first lens (5 floats).
    val activeCount = minOf(sortedLenses.size, 2)
    val payload = if (activeCount >= 2) {
      // The shared array itself is passed and is overwritten on the next frame.
      lensesPx
    } else {
      lensesPx.copyOf(5)
    }

    activeSource.applyLenses(
      payload,
      maxRefraction,
      maxBlur,
      maxAberration,
      maxRimWidth,
    )
  }
}
