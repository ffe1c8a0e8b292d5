/*
 * Places GlassLensView lenses over a GlassBackdropSourceView in the activity's root, then reads
 * the source's private appliedLenses and appliedParams arrays by reflection. The choreographer is
 * paused, so work runs only as frames() moves the clock, and draw() renders the whole window once.
 * The expected arrays hold five floats per lens (its rectangle relative to the source, then its
 * corner radius in pixels) and four shared parameters.
 */
package expo.modules.glassdistortion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.valtavik.yard.frames
import com.valtavik.yard.host
import com.valtavik.yard.launchApp
import com.valtavik.yard.reactRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

// Real AGSL compiling needs native graphics; xhdpi makes one dp two pixels.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class GlassLensTest {
  private val activity = launchApp()
  private lateinit var source: GlassBackdropSourceView

  @Before
  fun placeSource() {
    // Frames now come as the clock moves, as on a device, not all at once.
    ShadowChoreographer.setPaused(true)
    source = host.createView("GlassBackdropSource", activity) as GlassBackdropSourceView
    activity.reactRoot.addView(source)
    // The source spans x 0..1000 and y 100..1100 of the root. Lens rectangles are expected
    // relative to it, so a lens with top 300 appears with y 200.
    source.layout(0, 100, 1000, 1100)
  }

  @After
  fun removeViews() = activity.reactRoot.removeAllViews()

  private fun lens(left: Int, top: Int, props: Map<String, Double> = emptyMap()) =
    (host.createView("GlassLens", activity) as GlassLensView).also { lens ->
      props.forEach { (name, value) -> host.setProp(lens, name, value) }
      activity.reactRoot.addView(lens)
      // Every lens is 300 by 200 pixels, with its top-left corner at the given point.
      lens.layout(left, top, left + 300, top + 200)
    }

  private fun draw() = activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))

  /**
   * Null means the source has no lens effect installed.
   */
  private fun applied(name: String) = ReflectionHelpers.getField<FloatArray?>(source, name)

  @Test
  fun lensBendsTheSourceOnceItHasDrawn() {
    lens(100, 300, mapOf("cornerRadius" to 12.0, "refraction" to 30.0, "blurRadius" to 8.0, "aberration" to 0.6, "rimWidth" to 25.0))
    frames()
    // Before any draw of the window the source has nothing to bend, so nothing is applied.
    assertNull(applied("appliedLenses"))
    draw()
    frames()
    // cornerRadius 12 dp at xhdpi gives 24 px. The other four props become the shared parameters.
    assertEquals(listOf(100f, 200f, 300f, 200f, 24f), applied("appliedLenses")!!.toList())
    assertEquals(listOf(30f, 8f, 0.6f, 25f), applied("appliedParams")!!.toList())
  }

  @Test
  fun twoLensesLeftToRightWithTheLargestParametersNeverBelowTheDefaults() {
    lens(500, 300, mapOf("refraction" to 30.0))
    lens(100, 600, mapOf("cornerRadius" to 4.0))
    lens(800, 300, mapOf("refraction" to 50.0, "blurRadius" to 60.0))
    draw()
    frames()
    // Lenses are ordered by left edge, 100 then 500. The lens at 800 would end at 1100, past the
    // source's right edge at 1000. It is in neither array, so its refraction 50 and blur 60 do not
    // count.
    assertEquals(
      listOf(100f, 500f, 300f, 200f, 8f, 500f, 200f, 300f, 200f, 0f),
      applied("appliedLenses")!!.toList()
    )
    // Refraction 30 is the largest given. Blur, aberration and rim come out as 7, 0.4 and 20, the
    // floor the test name calls the defaults.
    assertEquals(listOf(30f, 7f, 0.4f, 20f), applied("appliedParams")!!.toList())
  }

  @Test
  fun sameDataIsNotInstalledAgainAndNoReadyLensRemovesTheEffect() {
    val lens = lens(100, 300)
    draw()
    frames()
    val installed = applied("appliedLenses")
    frames()
    // A frame with unchanged lenses keeps the same array object; a changed prop makes a new one.
    assertSame(installed, applied("appliedLenses"))
    host.setProp(lens, "refraction", 40.0)
    frames()
    assertNotSame(installed, applied("appliedLenses"))

    lens.visibility = View.INVISIBLE
    frames()
    assertNull(applied("appliedLenses"))
    lens.visibility = View.VISIBLE
    frames()
    assertEquals(5, applied("appliedLenses")!!.size)
    lens.layout(100, 300, 101, 500)
    frames()
    // A lens one pixel wide counts as not ready, like an invisible one, so the effect is removed.
    assertNull(applied("appliedLenses"))
  }

  @Test
  fun aReattachedSourceWaitsForItsNextDraw() {
    lens(100, 300)
    draw()
    frames()
    activity.reactRoot.removeView(source)
    // Detaching the source clears the effect at once, with no frame needed.
    assertNull(applied("appliedLenses"))
    activity.reactRoot.addView(source)
    frames()
    // Reattaching alone is not enough; the source must be drawn again first.
    assertNull(applied("appliedLenses"))
    draw()
    frames()
    assertEquals(5, applied("appliedLenses")!!.size)
  }
}
