// Stand-in for Expo's module runtime (part of the host program, see README): a module and the
// definition that its DSL builds, which the host (AppContext) uses by name.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

@PublishedApi
internal inline fun <reified T> javaClassOf(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType

/** A function's argument types and body; an async one runs on [queue] and answers a promise. */
class FunctionDefinition(val argTypes: List<Class<*>>, val isAsync: Boolean, val body: (List<Any?>) -> Any?) {
  var queue: Queues? = null
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class PropDefinition(val type: Class<*>, val setter: (View, Any?) -> Unit)

class ViewDefinition<T : View>(val viewClass: KClass<T>) {
  val props = HashMap<String, PropDefinition>()
  val events = HashSet<String>()

  inline fun <reified V : View, reified P> Prop(name: String, noinline body: (V, P) -> Unit) {
    props[name] = PropDefinition(javaClassOf<P>()) { view, value -> body(view as V, value as P) }
  }

  fun Events(vararg names: String) {
    events += names
  }
}

class ModuleDefinitionData {
  var name = ""
  val constants = LinkedHashMap<String, () -> Any?>()
  val events = HashSet<String>()
  var onStartObserving: (() -> Unit)? = null
  val functions = HashMap<String, FunctionDefinition>()
  var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    for ((key, value) in pairs) constants[key] = { value }
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  /**
   * Only these shapes exist here: Function with no or two arguments, and AsyncFunction with one.
   * Expo's DSL also takes functions of other arities.
   */
  fun <R> Function(name: String, body: () -> R) {
    functions[name] = FunctionDefinition(emptyList(), false) { body() }
  }

  inline fun <R, reified P0, reified P1> Function(name: String, noinline body: (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(javaClassOf<P0>(), javaClassOf<P1>()), false) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
    FunctionDefinition(listOf(javaClassOf<P0>()), true) { body(it[0] as P0) }.also { functions[name] = it }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(body)
  }
}
