// Stand-in for Expo Modules' Module and ModuleDefinition DSL (expo-modules-core is React Native
// source that needs Gradle, the NDK and a JS engine, so it is not rebuilt), with the host's side:
// ModuleHolder hands a module its AppContext and event listener, runs OnCreate / OnDestroy and
// calls its functions by name, as the Expo app does for JS.
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import java.util.concurrent.FutureTask

abstract class Module {
  lateinit var appContext: AppContext
  internal var listener: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = listener(name, body)
}

class AsyncFunction(private val body: (Array<out Any?>) -> Any?) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  internal fun call(args: Array<out Any?>): Any? {
    if (queue != Queues.MAIN || Looper.myLooper() == Looper.getMainLooper()) return body(args)
    val task = FutureTask { body(args) }
    Handler(Looper.getMainLooper()).post(task)
    return task.get()
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionData {
  var name = ""
  val events = ArrayList<String>()
  internal var onCreate: () -> Unit = {}
  internal var onDestroy: () -> Unit = {}
  internal val functions = HashMap<String, AsyncFunction>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  private fun add(name: String, body: (Array<out Any?>) -> Any?) =
    AsyncFunction(body).also { functions[name] = it }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name) { body() }
  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = add(name) { body(it[0] as P0) }
  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) =
    add(name) { body(it[0] as P0, it[1] as P1) }
  fun <P0, P1, P2, P3, R> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
    add(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** The host's side: one loaded module. */
class ModuleHolder(val module: Module, appContext: AppContext, listener: (String, Map<String, Any?>) -> Unit) {
  val definition: ModuleDefinitionData

  init {
    module.appContext = appContext
    module.listener = listener
    definition = module.definition()
  }

  fun create() = definition.onCreate()
  fun destroy() = definition.onDestroy()
  fun call(name: String, vararg args: Any?): Any? = definition.functions.getValue(name).call(args)
}
