// Stand-in for Expo's module runtime (part of the host program, see README). This is the host side:
// it creates the modules and lets a caller use them by name as React Native does on JavaScript's
// behalf: constants, functions, views, props and events.
package expo.modules.kotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture

class AppContext(val context: Context, moduleClasses: List<Class<*>>) {
  private class Registered(val module: Module, val definition: ModuleDefinitionData) {
    val listeners = HashMap<String, MutableList<(Map<String, Any?>?) -> Unit>>()
  }

  private val modules = LinkedHashMap<String, Registered>()
  private val viewListeners = WeakHashMap<View, HashMap<String, MutableList<(Any?) -> Unit>>>()
  private val mainHandler = Handler(Looper.getMainLooper())

  init {
    for (moduleClass in moduleClasses) {
      val module = moduleClass.getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = Registered(module, definition)
    }
  }

  val moduleNames: Set<String>
    get() = modules.keys

  private fun registered(module: String) =
    modules[module] ?: throw IllegalArgumentException("No module $module")

  fun constants(module: String): Map<String, Any?> =
    registered(module).definition.constants.mapValues { it.value() }

  /** Calls a function; an AsyncFunction answers a promise that is settled on its queue. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = registered(module).definition.functions[function]
      ?: throw IllegalArgumentException("No function $module.$function")
    require(args.size == definition.argTypes.size) { "$module.$function takes ${definition.argTypes.size} arguments" }
    val converted = args.mapIndexed { i, arg -> convert(arg, definition.argTypes[i]) }
    if (!definition.isAsync) return definition.body(converted)
    val promise = CompletableFuture<Any?>()
    val run = Runnable {
      runCatching { definition.body(converted) }.fold(promise::complete, promise::completeExceptionally)
    }
    // Only Queues.MAIN is posted to the main looper. Any other async function runs at once on the
    // caller's thread, so its promise is already settled on return. In Expo, an AsyncFunction
    // without runOnQueue runs on a background queue.
    if (definition.queue == Queues.MAIN) mainHandler.post(run) else run.run()
    return promise
  }

  /** Listens to a module's event; the module's first listener starts its observing. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val registered = registered(module)
    require(event in registered.definition.events) { "$module has no event $event" }
    val first = registered.listeners.isEmpty()
    registered.listeners.getOrPut(event) { mutableListOf() } += listener
    if (first) registered.definition.onStartObserving?.invoke()
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    modules.values.first { it.module === module }.listeners[event]?.toList()?.forEach { it(body) }
  }

  fun createView(module: String, context: Context): View {
    val definition = registered(module).definition.view ?: throw IllegalArgumentException("$module has no view")
    return definition.viewClass.java
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
  }

  private fun viewDefinition(view: View) =
    modules.values.mapNotNull { it.definition.view }.first { it.viewClass.java == view.javaClass }

  /** Sets a prop; a JavaScript number is converted to the prop's type. */
  fun setProp(view: View, name: String, value: Any?) {
    val prop = viewDefinition(view).props[name] ?: throw IllegalArgumentException("No prop $name")
    prop.setter(view, convert(value, prop.type))
  }

  fun addViewListener(view: View, event: String, listener: (Any?) -> Unit) {
    require(event in viewDefinition(view).events) { "${view.javaClass.simpleName} has no event $event" }
    viewListeners.getOrPut(view) { HashMap() }.getOrPut(event) { mutableListOf() } += listener
  }

  internal fun dispatchViewEvent(view: View, event: String, value: Any?) {
    viewListeners[view]?.get(event)?.toList()?.forEach { it(value) }
  }

  private fun convert(value: Any?, type: Class<*>): Any? =
    if (value !is Number) value
    else when (type) {
      Int::class.javaObjectType -> value.toInt()
      Long::class.javaObjectType -> value.toLong()
      Float::class.javaObjectType -> value.toFloat()
      Double::class.javaObjectType -> value.toDouble()
      else -> value
    }
}
