package expo.modules.glassdistortion

import android.content.Context
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class GlassBackdropSourceView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext) {
  /**
   * RuntimeShader needs API 33; below that it stays null and applyLenses only stores parameters.
   */
  private val shader: RuntimeShader? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) RuntimeShader(GlassShaders.BACKDROP_AGSL) else null
  private var appliedLenses: FloatArray? = null
  private var appliedParams: FloatArray? = null
  private var refractionDp = 18f
  private var blurRadiusDp = 5f
  private var aberration = 0.4f
  private var rimWidthDp = 20f
  // The effect is applied only after at least one frame has been drawn since (re)attach.
  private var hasDrawnSinceAttach = false

  init {
    // draw() marks the source as drawn, so it must run; a ViewGroup skips it unless told otherwise.
    setWillNotDraw(false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // A reattached view must draw again before the effect is reinstalled.
    hasDrawnSinceAttach = false
    GlassCaptureCoordinator.registerSource(this)
  }

  override fun onDetachedFromWindow() {
    GlassCaptureCoordinator.unregisterSource(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) clearEffect()
    super.onDetachedFromWindow()
  }

  override fun draw(canvas: Canvas) {
    super.draw(canvas)
    hasDrawnSinceAttach = true
  }

  // Layout requests are ignored.
  override fun requestLayout() {}

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Takes the spec sizes whatever the mode, so an UNSPECIFIED spec gives 0.
    setMeasuredDimension(
      MeasureSpec.getSize(widthMeasureSpec),
      MeasureSpec.getSize(heightMeasureSpec)
    )
  }

  /**
   * Installs the lens shader as this view's render effect.
   * lensesPx = [x, y, w, h, cornerRadius] densely packed (A at 0..4, B at 5..9).
   */
  fun applyLenses(
    lensesPx: FloatArray,
    refractionDp: Float,
    blurRadiusDp: Float,
    aberration: Float,
    rimWidthDp: Float
  ) {
    this.refractionDp = refractionDp
    this.blurRadiusDp = blurRadiusDp
    this.aberration = aberration
    this.rimWidthDp = rimWidthDp
    val effect = shader ?: return
    // Fewer than five floats means not even lens A is present, so any installed effect is removed.
    if (lensesPx.size < 5) {
      clearEffect()
      return
    }
    // Nothing is cached here, so the next call after a draw still installs the effect.
    if (!hasDrawnSinceAttach) return
    val params = floatArrayOf(refractionDp, blurRadiusDp, aberration, rimWidthDp)
    // A null cache never equals a non-null array, so the first call always applies.
    if (appliedLenses.contentEquals(lensesPx) && appliedParams.contentEquals(params)) return
    val density = resources.displayMetrics.density
    // dp values are scaled to px; lens slots missing from lensesPx get a zero rect and corner radius.
    setLensUniforms(effect, "uLensA", "uCornerA", lensesPx, 0)
    setLensUniforms(effect, "uLensB", "uCornerB", lensesPx, 5)
    effect.setFloatUniform("uRefraction", refractionDp * density)
    effect.setFloatUniform("uBlur", blurRadiusDp * density)
    effect.setFloatUniform("uRim", rimWidthDp * density)
    setRenderEffect(RenderEffect.createRuntimeShaderEffect(effect, "content"))
    // Copied so later changes to the caller's array cannot match the cache falsely.
    appliedLenses = lensesPx.copyOf()
    appliedParams = params
  }

  private fun clearEffect() {
    // Clear only when an effect is actually installed.
    if (appliedLenses == null && appliedParams == null) return
    setRenderEffect(null)
    appliedLenses = null
    appliedParams = null
  }

  private fun setLensUniforms(
    effect: RuntimeShader,
    rectName: String,
    cornerName: String,
    lensesPx: FloatArray,
    offset: Int
  ) {
    if (lensesPx.size >= offset + 5) {
      val x = lensesPx[offset]
      val y = lensesPx[offset + 1]
      val width = lensesPx[offset + 2]
      val height = lensesPx[offset + 3]
      val cornerRadius = lensesPx[offset + 4]
      // Rect becomes center plus half-size: x=10, y=20, w=100, h=40 gives (60, 40, 50, 20).
      effect.setFloatUniform(rectName, x + width / 2f, y + height / 2f, width / 2f, height / 2f)
      effect.setFloatUniform(cornerName, cornerRadius)
    } else {
      effect.setFloatUniform(rectName, 0f, 0f, 0f, 0f)
      effect.setFloatUniform(cornerName, 0f)
    }
  }
}
