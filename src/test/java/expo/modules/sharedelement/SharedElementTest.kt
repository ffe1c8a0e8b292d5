/*
 * Runs the shared-element transition through the host. Source cards, each with an image node
 * inside, go in the root. A press picks among candidates, and arm captures the source under a
 * token. A SharedElementScreen, holding a card and a target image, then opens from the captured
 * rectangles and can collapse back on dismiss. Results are read from SharedElementRegistry, from
 * the card's outline (its clip rectangle and radius) and from view events recorded as "token name"
 * in arrival order. Frames are paused, so animations advance only through frames().
 */
package expo.modules.sharedelement

import android.content.ContextWrapper
import android.graphics.Outline
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.valtavik.yard.frames
import com.valtavik.yard.host
import com.valtavik.yard.launchApp
import com.valtavik.yard.reactRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class SharedElementTest {
  private val activity = launchApp()
  private val root = activity.reactRoot
  private val events = mutableListOf<String>()

  @Before
  fun pauseFrames() = ShadowChoreographer.setPaused(true)

  @After
  fun removeViews() = root.removeAllViews()

  // React Native gives views a context that wraps the activity.
  private fun view(module: String, parent: ViewGroup, bounds: Rect, vararg props: Pair<String, Any>): View =
    host.createView(module, ContextWrapper(activity)).also { view ->
      props.forEach { (name, value) -> host.setProp(view, name, value) }
      parent.addView(view)
      view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

  /**
   * Only an ACTION_DOWN is sent through the activity; that is enough to make the touched candidate
   * the one chosen.
   */
  private fun press(x: Float, y: Float) =
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

  private fun sourceCard(group: String, bounds: Rect): View {
    // The corner radius of 16 dp becomes 32 px at xhdpi.
    val card = view("SharedElementNode", root, bounds, "groupId" to group, "heroRole" to "source", "part" to "card", "cornerRadius" to 16.0)
    // The image is inset 20 px on three sides and ends at y 300 in the card. For a 500x400 card at
    // window point (x, y) it reads back as (x+20, y+20, x+480, y+300).
    view("SharedElementNode", card as ViewGroup, Rect(20, 20, bounds.width() - 20, 300), "groupId" to group, "heroRole" to "source", "part" to "image")
    return card
  }

  private fun screen(token: String): SharedElementScreenView {
    // The screen fills the root, and its groupId prop takes the token passed to arm, not the
    // source group.
    val screen = view("SharedElementScreen", root, Rect(0, 0, root.width, root.height), "groupId" to token) as SharedElementScreenView
    for (event in listOf("onTransitionEnd", "onDismiss", "onHeroUnavailable")) host.addViewListener(screen, event) { events += "$token $event" }
    val card = view("SharedElementCard", screen, Rect(0, 0, root.width, root.height))
    view("SharedElementNode", card as ViewGroup, Rect(0, 0, root.width, 900), "groupId" to token, "heroRole" to "target", "part" to "image")
    return screen
  }

  private fun arm(group: String, token: String) {
    host.call("SharedElement", "arm", group, token)
    // Every arm is followed by one frame before the registry is read or a screen is built.
    frames()
  }

  private fun outline(card: View) = Outline().also { card.outlineProvider.getOutline(card, it) }

  private fun clip(card: View) = Rect().also { outline(card).getRect(it) }

  @Test
  fun pressAndArmCaptureTheSourceCard() {
    val card = sourceCard("g6", Rect(60, 400, 560, 800))
    press(300f, 500f)
    arm("g6", "t6")
    val source = SharedElementRegistry.source("t6")!!
    // Captured rectangles are in window coordinates, so the expectation adds the card's window
    // location to its 500x400 size.
    val location = IntArray(2).also(card::getLocationInWindow)
    assertEquals(Rect(location[0], location[1], location[0] + 500, location[1] + 400), source.cardRect)
    assertEquals(Rect(location[0] + 20, location[1] + 20, location[0] + 480, location[1] + 300), source.imageRect)
    assertEquals(32f, source.cardCornerRadiusPx)
    assertNotNull(source.backdrop)
    assertNotNull(source.slotOriginal)
    assertNotNull(source.cardImage)
  }

  @Test
  fun screenOpensFromTheSourceCard() {
    sourceCard("g7", Rect(60, 400, 560, 800))
    arm("g7", "t7")
    val card = screen("t7").getChildAt(0)
    frames()
    // One frame after opening, the card is still clipped to the source card's bounds with their 32
    // px radius. After 30 more frames it fills the root, and onTransitionEnd has fired once.
    assertEquals(Rect(60, 400, 560, 800), clip(card))
    assertEquals(32f, outline(card).radius)
    frames(30)
    assertEquals(listOf("t7 onTransitionEnd"), events)
    assertEquals(Rect(0, 0, root.width, root.height), clip(card))
  }

  @Test
  fun dismissCollapsesOntoTheSourceHoldsTheWindowAndReleaseDropsTheCapture() {
    sourceCard("g8", Rect(60, 400, 560, 800))
    arm("g8", "t8")
    val screen = screen("t8")
    frames(30)
    // dismiss answers a future that settles true once the collapse has run; the clip ends back on
    // the source rectangle.
    val dismissed = host.call("SharedElement", "dismiss", "t8") as CompletableFuture<*>
    frames(30)
    assertEquals(true, dismissed.get())
    assertEquals(listOf("t8 onTransitionEnd", "t8 onDismiss"), events)
    assertEquals(Rect(60, 400, 560, 800), clip(screen.getChildAt(0)))

    root.removeView(screen)
    val overlay = activity.window.decorView.overlay
    // After the screen is removed, the window overlay still holds content, then is empty within
    // three frames.
    assertFalse(ReflectionHelpers.callInstanceMethod<Boolean>(overlay, "isEmpty"))
    frames(3)
    assertTrue(ReflectionHelpers.callInstanceMethod<Boolean>(overlay, "isEmpty"))

    // After release, the capture for t8 is gone. A screen opened for it still ends its transition
    // but reports onHeroUnavailable, and dismissing an unknown token settles false.
    host.call("SharedElement", "release", "t8")
    frames()
    assertNull(SharedElementRegistry.source("t8"))
    events.clear()
    screen("t8")
    frames()
    assertEquals(listOf("t8 onTransitionEnd", "t8 onHeroUnavailable"), events)
    val none = host.call("SharedElement", "dismiss", "none") as CompletableFuture<*>
    frames()
    assertEquals(false, none.get())
  }

  @Test
  fun aDismissBeforeTheFirstDrawIsNotReversedByTheStart() {
    sourceCard("g9", Rect(60, 400, 560, 800))
    arm("g9", "t9")
    val screen = screen("t9")
    // What the module's dismiss runs, here after layout and before the first pre-draw.
    assertTrue(SharedElementRegistry.screen("t9")!!.dismiss())
    frames(30)
    // Only onDismiss arrives: the opening transition does not undo the early dismiss, and the clip
    // stays on the source rectangle.
    assertEquals(listOf("t9 onDismiss"), events)
    assertEquals(Rect(60, 400, 560, 800), clip(screen.getChildAt(0)))
  }

  @Test
  fun theTouchedCandidateWinsElseTheMostVisible() {
    val halfOffScreen = sourceCard("g", Rect(-250, 100, 250, 400))
    val whole = sourceCard("g", Rect(300, 100, 600, 400))
    // With no touch, the card more in view wins, since the card at x -250..250 is half off screen.
    assertSame(whole, SharedElementRegistry.node("g", NodeRole.SOURCE, NodePart.CARD))
    press(100f, 200f)
    // The press at (100, 200) falls inside the half-hidden card, which now wins.
    assertSame(halfOffScreen, SharedElementRegistry.node("g", NodeRole.SOURCE, NodePart.CARD))
  }

  @Test
  fun capturesPastTheLimitEvictTheOldestAndTellItsScreen() {
    sourceCard("g", Rect(60, 400, 560, 800))
    for (token in listOf("a", "b", "c")) {
      arm("g", token)
      screen(token)
      frames(30)
    }
    // After captures a, b and c, a has been evicted, so at most two are kept. a's screen hears
    // onHeroUnavailable after b's transition ends and before c's.
    assertNull(SharedElementRegistry.source("a"))
    assertEquals(listOf("a onTransitionEnd", "b onTransitionEnd", "a onHeroUnavailable", "c onTransitionEnd"), events)
  }

  @Test
  fun springSettlesAtItsTarget() {
    var settledAt: Float? = null
    // The first lambda does nothing here; the second records the value the spring settles at.
    val spring = SharedElementSpring({ _, _, _ -> }, { settledAt = it })
    spring.reset(0f)
    // After 30 frames of 16 ms, the spring must rest exactly on the target 1 and no longer
    // animate.
    spring.animateTo(1f, 0f, 0f, 0f)
    frames(30)
    assertEquals(1f, settledAt)
    assertEquals(1f, spring.progress)
    assertFalse(spring.isAnimating)
  }
}
