package expo.modules.sharedelement

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.ceil

// Process-global registry of shared-element nodes, destination screens and source captures.
internal object SharedElementRegistry {
  // Armed tokens and recorded touches expire after this window.
  private const val TTL_NS = 6_000_000_000L
  /**
   * Longest backdrop side in pixels. Content of 1080x2400 keeps scale 1, and 4800x2400 gets 0.8.
   */
  private const val BACKDROP_MAX_DIMENSION = 3840
  private const val CARD_CAPTURE_SCALE = 2.0f
  // Maximum number of retained captures; the pending token is never evicted for size.
  private const val CAPTURE_LIMIT = 2

  // Armed token and press time.
  @Volatile private var armedToken: String? = null
  /**
   * Volatile because arm's caller writes these while captureSource and sweep read them on the main
   * thread.
   */
  @Volatile private var armedAtNs: Long = 0

  private val mainHandler = Handler(Looper.getMainLooper())
  private val nodes = HashMap<String, MutableList<WeakReference<SharedElementNodeView>>>()
  // The source node most recently pressed — disambiguates which copy was tapped when
  // several candidates share one group.
  private var touched: WeakReference<SharedElementNodeView>? = null
  private var touchedAtNs: Long = 0

  // Destination screens, keyed by group id.
  private val screens = HashMap<String, WeakReference<SharedElementScreenView>>()

  // Source frames captured at press time, keyed by token, in insertion order.
  private val captures = HashMap<String, SharedElementSource>()
  private val captureOrder = ArrayList<String>()

  // --- Press / capture ---

  // Records the pending token and captures the source on the next main-thread turn.
  fun arm(sourceGroupId: String, token: String) {
    armedToken = token
    armedAtNs = System.nanoTime()
    // By the time this runs the token may be replaced or expired. captureSource rechecks isArmed.
    mainHandler.post { captureSource(sourceGroupId, token) }
  }

  private fun isArmed(token: String): Boolean =
    armedToken == token && System.nanoTime() - armedAtNs < TTL_NS

  private fun pendingToken(): String? =
    armedToken?.takeIf { System.nanoTime() - armedAtNs < TTL_NS }

  fun source(token: String): SharedElementSource? = captures[token]

  // Drops the capture and the screen binding for the token without notifying the screen.
  fun releaseSource(token: String) {
    // No captureLost here, since the screen binding is being dropped too. Screens are looked up by
    // the same key as captures.
    evict(token, false)
    screens.remove(token)
  }

  // Resolves the armed group's source card and image, snapshots the content view and the
  // card, and stores the result under the token.
  private fun captureSource(sourceGroupId: String, token: String) {
    // A repeated post for the same token is ignored once its capture exists.
    if (!isArmed(token) || captures.containsKey(token)) return

    val card = node(sourceGroupId, NodeRole.SOURCE, NodePart.CARD) ?: return
    val image = node(sourceGroupId, NodeRole.SOURCE, NodePart.IMAGE) ?: return
    val activity = findActivity(card.context) ?: return
    val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return

    val cardRect = Rect().also(card::windowRect)
    val imageRect = Rect().also(image::windowRect)
    // Rects of 1px or less are treated as not laid out, so nothing is stored.
    if (cardRect.width() <= 1 || imageRect.width() <= 1 ||
      cardRect.height() <= 1 || imageRect.height() <= 1
    ) return

    val location = IntArray(2)
    content.getLocationInWindow(location)
    val contentRect = Rect(location[0], location[1], location[0] + content.width, location[1] + content.height)
    // Backdrop scale: bounds memory on large screens, never scales up.
    val scale = minOf(1f, BACKDROP_MAX_DIMENSION.toFloat() / maxOf(content.width, content.height))
    val chrome = chromeAbove(card, cardRect)

    var snapshot: Bitmap? = null
    var slotOriginal: SlotOriginal? = null
    // patchSlot paints over the card area in place. slotOriginal keeps the unpatched crop.
    HeroCapture.capture(content, scale)?.let { unpatched ->
      slotOriginal = patchSlot(unpatched, cardRect, contentRect, chrome)
      snapshot = unpatched
    }

    val cardSnapshot = HeroCapture.capture(card, CARD_CAPTURE_SCALE)

    store(SharedElementSource(
      token,
      snapshot,
      contentRect,
      slotOriginal,
      cardSnapshot,
      cardRect,
      card.cornerRadiusPx,
      imageRect,
    ))

    // Replace the backdrop with a PixelCopy of the window when available.
    requestComposedBackdrop(token, card, contentRect, cardRect, chrome, scale)
  }

  private fun store(source: SharedElementSource) {
    // Re-storing a token keeps its original age in captureOrder.
    if (!captures.containsKey(source.token)) {
      captureOrder.add(source.token)
    }
    captures[source.token] = source
    sweep()
  }

  // Evicts captures whose screen is gone (except the pending one), then trims the oldest
  // non-pending captures down to CAPTURE_LIMIT.
  private fun sweep() {
    val pending = pendingToken()
    // Iterates a copy because evict mutates captureOrder.
    for (token in captureOrder.toList()) {
      // Captures with no live screen are dropped silently. Only the size trim below notifies
      // screens.
      if (token != pending && screens[token]?.get() == null) evict(token, false)
    }
    while (captureOrder.size > CAPTURE_LIMIT) {
      // Stops when only the pending token is left, so the pending capture can exceed the limit.
      val oldest = captureOrder.firstOrNull { it != pending } ?: break
      evict(oldest)
    }
  }

  private fun evict(token: String, notify: Boolean = true) {
    if (captures.remove(token) != null) {
      captureOrder.remove(token)
      if (notify) {
        screens[token]?.get()?.captureLost()
      }
    }
  }

  // Asynchronously copies the window's composed pixels into a fresh backdrop (API 26+).
  private fun requestComposedBackdrop(
    token: String,
    card: SharedElementNodeView,
    contentRect: Rect,
    cardRect: Rect,
    chrome: List<Rect>,
    scale: Float,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val activityWindow = findActivity(card.context)?.window ?: return
    // createBitmap rejects zero dimensions, hence the minimum of 1.
    val destination = Bitmap.createBitmap(
      maxOf(1, (contentRect.width() * scale).toInt()),
      maxOf(1, (contentRect.height() * scale).toInt()),
      Bitmap.Config.ARGB_8888,
    )
    val copied = try {
      PixelCopy.request(
        activityWindow,
        contentRect,
        destination,
        { result ->
          val entry = captures[token]
          // The capture may have been evicted while the copy was in flight. The unused bitmap is
          // then recycled.
          if (result == PixelCopy.SUCCESS && entry != null) {
            entry.backdrop = destination
            entry.slotOriginal = patchSlot(destination, cardRect, contentRect, chrome)
          } else {
            destination.recycle()
          }
        },
        mainHandler,
      )
      true
    } catch (_: Throwable) {
      false
    }
    // If request threw, the callback never runs, so the bitmap is recycled here.
    if (!copied) destination.recycle()
  }

  // Crops the card's slot out of the bitmap, then paints the slot over with the backing
  // colour sampled just beside it, leaving chrome above the card untouched.
  private fun patchSlot(bitmap: Bitmap, cardRect: Rect, contentRect: Rect, chrome: List<Rect>): SlotOriginal? {
    // Maps window pixels to bitmap pixels, e.g. 1080-wide content in a 540-wide bitmap gives 0.5.
    val scale = bitmap.width.toFloat() / maxOf(1, contentRect.width())
    val slot = RectF(
      (cardRect.left - contentRect.left) * scale,
      (cardRect.top - contentRect.top) * scale,
      (cardRect.right - contentRect.left) * scale,
      (cardRect.bottom - contentRect.top) * scale,
    )
    val original = cropSlot(bitmap, slot)
    // Sample just outside the slot's left or right edge; alpha is forced on the sample.
    val y = ((slot.top + slot.bottom) / 2).toInt().coerceIn(0, bitmap.height - 1)
    val leftEdge = (slot.left - 4).toInt()
    val rightEdge = (slot.right + 4).toInt()
    val backing = when {
      leftEdge in 0 until bitmap.width -> bitmap.getPixel(leftEdge, y)
      rightEdge in 0 until bitmap.width -> bitmap.getPixel(rightEdge, y)
      else -> Color.WHITE
    }

    val canvas = Canvas(bitmap)
    val saved = canvas.save()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      for (rect in chrome) {
        // clipOutRect needs API 26. Below that the fill also covers chrome.
        canvas.clipOutRect(
          (rect.left - contentRect.left) * scale,
          (rect.top - contentRect.top) * scale,
          (rect.right - contentRect.left) * scale,
          (rect.bottom - contentRect.top) * scale,
        )
      }
    }
    // OR with BLACK forces alpha to 0xFF so the patch is opaque.
    canvas.drawRect(slot, Paint().apply { color = backing or Color.BLACK })
    canvas.restoreToCount(saved)
    return original
  }

  // The slot's extent cropped out of the bitmap, with the crop's bounds as fractions of the slot.
  private fun cropSlot(bitmap: Bitmap, slot: RectF): SlotOriginal? {
    val left = slot.left.toInt().coerceIn(0, bitmap.width)
    val top = slot.top.toInt().coerceIn(0, bitmap.height)
    // Rounds outward so partly covered pixels are kept. The coercion keeps right >= left.
    val right = ceil(slot.right).toInt().coerceIn(left, bitmap.width)
    val bottom = ceil(slot.bottom).toInt().coerceIn(top, bitmap.height)
    if (right - left < 1 || bottom - top < 1) return null
    val crop = try {
      Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    } catch (_: Throwable) {
      null
    } ?: return null
    val width = maxOf(slot.width(), 1f)
    val height = maxOf(slot.height(), 1f)
    // Slot left 10.4 and crop left 10 over width 100 give a left fraction of -0.004.
    return SlotOriginal(
      crop,
      RectF(
        (left - slot.left) / width,
        (top - slot.top) / height,
        (right - slot.left) / width,
        (bottom - slot.top) / height,
      ),
    )
  }

  // Window rects of visible siblings stacked above the card or its ancestors that overlap the slot.
  private fun chromeAbove(card: SharedElementNodeView, cardRect: Rect): List<Rect> {
    val rects = mutableListOf<Rect>()
    val location = IntArray(2)
    var child: View = card
    while (true) {
      // Walks every ancestor up to the root, collecting overlapping siblings at each level.
      val parent = child.parent as? ViewGroup ?: break
      val index = parent.indexOfChild(child)
      if (index >= 0) {
        for (i in 0 until parent.childCount) {
          if (i == index) continue
          val sibling = parent.getChildAt(i)
          if (sibling.visibility != View.VISIBLE || sibling.alpha <= 0.01f) continue
          // A z gap over 0.01 decides. Otherwise the later child index draws on top.
          val above = if (abs(sibling.z - child.z) > 0.01f) sibling.z > child.z else i > index
          if (!above) continue // below the card
          sibling.getLocationInWindow(location)
          val rect = Rect(location[0], location[1], location[0] + sibling.width, location[1] + sibling.height)
          if (rect.width() > 1 && rect.height() > 1 && Rect.intersects(rect, cardRect)) {
            rects += rect
          }
        }
      }
      child = parent
    }
    return rects
  }

  // --- Node registry ---

  fun registerNode(node: SharedElementNodeView, groupId: String) {
    val list = nodes.getOrPut(groupId) { mutableListOf() }
    // Registering the same node twice is a no-op.
    if (list.any { it.get() === node }) return
    list += WeakReference(node)
  }

  fun unregisterNode(node: SharedElementNodeView, groupId: String) {
    nodes[groupId]?.let { list ->
      list.removeAll { it.get() == null || it.get() === node }
      if (list.isEmpty()) nodes.remove(groupId)
      if (touched?.get() === node) touched = null
    }
  }

  fun noteTouch(node: SharedElementNodeView) {
    touched = WeakReference(node)
    touchedAtNs = System.nanoTime()
  }

  // --- Binding ---

  fun registerScreen(screen: SharedElementScreenView, groupId: String) {
    // Replaces any earlier screen for the group, then sweeps captures whose screen is gone.
    screens[groupId] = WeakReference(screen)
    sweep()
  }

  fun screen(groupId: String): SharedElementScreenView? = screens[groupId]?.get()

  fun node(
    groupId: String,
    role: NodeRole,
    part: NodePart,
  ): SharedElementNodeView? {
    val list = nodes[groupId] ?: return null
    // Prunes collected references before filtering.
    list.removeAll { it.get() == null }
    val candidates = list.mapNotNull { it.get() }
      .filter { it.role == role && it.part == part && it.isHeroEligible && it.visibleFraction > 0f }
    // No candidate gives null, and a single one is returned without tie-breaking.
    if (candidates.size <= 1) return candidates.firstOrNull()
    // Several candidates: prefer the one horizontally nearest the recently touched node.
    val source = touched?.get()?.takeIf { System.nanoTime() - touchedAtNs < TTL_NS }
    if (source != null) {
      val sourceRect = Rect().also(source::windowRect)
      val center = sourceRect.centerX()
      val candidateRect = Rect()
      // Ties keep the earliest registered candidate.
      return candidates.minByOrNull {
        it.windowRect(candidateRect)
        abs(candidateRect.centerX() - center)
      }
    }
    // No recent touch: fall back to the most visible node.
    return candidates.maxByOrNull { it.visibleFraction }
  }
}
