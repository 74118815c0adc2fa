// The example host: plays the Flutter engine's part (it attaches the plug-in) and the Dart app's part (it sends
// the calls and hears the events), on the stand-in in stubs/, with Robolectric as Android.
package io.telraro.cywnativeplugin

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

const val METHODS = "io.telraro.cyw_native_plugin"
const val EVENTS = "io.telraro.cyw_native_plugin/deep_link_events"

/** Starts an activity (a VIEW intent of [link] when there is one) and attaches the plug-in as v2 or, with [v1], through registerWith. */
class Host(link: String?, v1: Boolean) {
  val application = RuntimeEnvironment.getApplication()
  /**
   * The launch intent is fixed here; a later link() never changes what getInitialLink answers.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java,
      if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
  private val messenger = BinaryMessenger()
  private val plugin = CywNativePlugin()
  private val engine = FlutterPlugin.FlutterPluginBinding(application, messenger)
  private var binding = ActivityPluginBinding(activity)
  private var lastRequest: Any? = null
  val events = ArrayList<String>()

  init {
    // Registered before attaching because the stub's listen looks this sink up with getValue and
    // throws when it is absent.
    messenger.listeners[EVENTS] = object : EventChannel.EventSink {
      override fun success(event: Any?) { events.add("$event") }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorCode: $errorMessage") }
    }
    // With v1, registerWith builds its own instance, so rotate and detach still act on plugin,
    // which this path never attaches.
    if (v1) CywNativePlugin.registerWith(object : PluginRegistry.Registrar {
      override fun activity() = activity
      override fun context(): Context = application
      override fun messenger() = messenger
      // Adds to the binding in use at that moment; rotate later replaces binding.
      override fun addNewIntentListener(listener: PluginRegistry.NewIntentListener) = binding.addOnNewIntentListener(listener)
    }) else {
      plugin.onAttachedToEngine(engine)
      plugin.onAttachedToActivity(binding)
    }
  }

  /** Sends a call and gives the reply: the value, the error, `not implemented` or `no answer`. */
  fun call(method: String, arguments: Map<String, String> = emptyMap(), channel: String = METHODS): String {
    // Stays "no answer" unless the handler replies before send returns, since the stub messenger
    // calls it synchronously.
    var answer = "no answer"
    messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { answer = "$result" }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
      override fun notImplemented() { answer = "not implemented" }
    })
    return answer
  }

  fun listen() = call("listen", channel = EVENTS)
  fun cancel() = call("cancel", channel = EVENTS)

  /** Android delivers a new VIEW intent, with no data when [uri] is null. */
  fun link(uri: String?) {
    // Goes only to listeners added to the current binding; with a null uri the intent carries no
    // data.
    binding.onNewIntent(Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse)))
  }

  fun rotate() {
    // Same order as a configuration change: detach, new binding, reattach; the plug-in must add
    // its intent listener to the new binding.
    plugin.onDetachedFromActivityForConfigChanges()
    binding = ActivityPluginBinding(activity)
    plugin.onReattachedToActivityForConfigChanges(binding)
  }

  fun detach() = plugin.onDetachedFromEngine(engine)

  fun grant(permission: String) = shadowOf(application).grantPermissions(permission)

  /** What the plug-in asked of Android since the last look; a started service is run as Android would. */
  fun asked(): List<String> {
    val asked = ArrayList<String>()
    // lastRequestedPermission stays set after it is read, so the identity check keeps one request
    // from being reported twice.
    val request = shadowOf(activity).lastRequestedPermission
    if (request != null && request !== lastRequest) asked.add("permission request -> ${request.requestedPermissions.toList()}")
    lastRequest = request
    // nextStartedActivity removes what it returns, so each started activity is reported once.
    shadowOf(application).nextStartedActivity?.let { asked.add("activity started -> ${it.action} ${it.data}") }
    val service = shadowOf(application).nextStartedService ?: return asked
    // Robolectric does not run a started service, so it is created and given one command (flags 0,
    // startId 1).
    Robolectric.buildService(DownloadFileService::class.java, service).create().startCommand(0, 1)
    // Idling every looper runs work the service posted before the DownloadManager is read.
    ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    val downloads = shadowOf(application.getSystemService(DownloadManager::class.java))
    // requestCount - 1 is taken as the newest queued request.
    downloads.getRequest(downloads.requestCount - 1L)?.let { shadowOf(it) }?.let {
      asked.add("download queued -> ${it.uri} title=${it.title} mime=${it.mimeType} to=${it.destination}")
    }
    return asked
  }
}
