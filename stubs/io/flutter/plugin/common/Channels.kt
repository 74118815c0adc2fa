// Stands in for Flutter's embedding API (no registry serves io.flutter): the channels, written from the
// plug-in's calls. Messages stay in process: a call sent on a channel's name reaches the handler it set.
package io.flutter.plugin.common

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Hands a call sent on a channel name to that channel's handler; `listeners` are the Dart side's event sinks. */
class BinaryMessenger {
  private val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()
  val listeners = HashMap<String, EventChannel.EventSink>()

  fun setMessageHandler(channel: String, handler: ((MethodCall, MethodChannel.Result) -> Unit)?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
    handlers[channel]?.invoke(call, reply) ?: reply.notImplemented()
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.setMessageHandler(name, handler?.let { it::onMethodCall })
  }
}

/** Its calls are "listen" and "cancel"; events go to the messenger's listener for the channel. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  interface EventSink {
    fun success(event: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
  }

  fun setStreamHandler(handler: StreamHandler?) {
    messenger.setMessageHandler(name, handler?.let { { call, reply ->
      if (call.method == "listen") it.onListen(call.arguments, messenger.listeners.getValue(name)) else it.onCancel(call.arguments)
      reply.success(null)
    } })
  }
}

interface PluginRegistry {
  interface NewIntentListener {
    fun onNewIntent(intent: Intent): Boolean
  }

  /** The v1 embedding's handle on the engine, given to registerWith. */
  interface Registrar {
    fun activity(): Activity?
    fun context(): Context
    fun messenger(): BinaryMessenger
    fun addNewIntentListener(listener: NewIntentListener)
  }
}
