/*
 * Exposes BleMeshCore to JavaScript as the BleMesh native module, forwarding each async call to
 * one core instance held for the module's lifetime. OnCreate hands the core its context and event
 * callback, and OnDestroy stops it.
 */
package expo.modules.blemesh

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Modules binding over [BleMeshCore].
 */
class BleMeshModule : Module() {

  private val core = BleMeshCore()

  override fun definition() = ModuleDefinition {
    Name("BleMesh")

    Events("onPeerConnected", "onPeerDisconnected", "onMessage", "onDiag")

    OnCreate {
      core.context = appContext.reactContext
      // Lets the core raise the events declared above through the module's sendEvent.
      core.emit = { name, payload -> sendEvent(name, payload) }
    }

    // title and body are nullable, so JS may pass null for them.
    AsyncFunction("configure") { serviceUuid: String, name: String, title: String?, body: String? ->
      core.configure(serviceUuid, name, title, body)
    }

    AsyncFunction("start") { core.start() }

    // Calls the same start as the start function, so both names behave alike.
    AsyncFunction("ensureRunning") { core.start() }

    AsyncFunction("stop") { core.stop() }

    AsyncFunction("send") { to: String, message: String -> core.send(to, message) }

    AsyncFunction("broadcast") { message: String -> core.broadcast(message) }

    OnDestroy { core.stop() }
  }
}
