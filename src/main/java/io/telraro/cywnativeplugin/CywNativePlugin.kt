/*
 * Connects a Flutter app to Android. A method channel answers calls for the platform version,
 * placing a phone call, the device id, storage paths, the location permission, file downloads, a
 * rooted-or-emulator check and stored deep links. An event channel streams ACTION_VIEW links. Both
 * embedding paths go through attachChannels: onAttachedToActivity does, after onAttachedToEngine
 * has stored the engine binding, and so does registerWith. attachChannels sets application,
 * activity and the registrar, registers the handlers and the new-intent listener, and passes the
 * launch intent to handleIntent. Links are kept in initialLink and latestLink, and are also pushed
 * to a DeepLinkReceiver that exists only while Dart listens.
 */
package io.telraro.cywnativeplugin

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class CywNativePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware, PluginRegistry.NewIntentListener {
  private var methodChannel: MethodChannel? = null
  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
  private var activityPluginBinding: ActivityPluginBinding? = null
  /**
   * Set only in attachChannels; reading it or application before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var activity: Activity
  private lateinit var application: Application
  /**
   * Non-null only under registerWith; when set, its context and activity take the place of those
   * from the activity binding in attachChannels and onNewIntent.
   */
  private var registrar: PluginRegistry.Registrar? = null
  private val CALL_PERMISSION_REQUEST_CODE = 123456
  private val UNKNOWN_PERMISSION_REQUEST_CODE = 34556
  private val STORAGE_PERMISSION_REQUEST_CODE = 87654
  private val LOCATION_PERMISSION_REQUEST_CODE = 65432
  /**
   * Set only from a launch intent whose link differs from the one stored; getInitialLink answers
   * with it.
   */
  private var initialLink: String? = null
  /**
   * Set by every ACTION_VIEW intent, from launch or new intent, whether or not anyone listens;
   * getLatestLink answers with it.
   */
  private var latestLink: String? = null
  /**
   * Non-null only between onListen and onCancel, and handleIntent forwards links only then.
   */
  private var linkReceiver: BroadcastReceiver? = null

  /**
   * Only stores the binding; onAttachedToActivity later builds the channels from it and needs it
   * non-null.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops Dart calls from reaching this instance after detach.
    methodChannel?.setMethodCallHandler(null)
    methodChannel = null
    flutterPluginBinding = null
  }

  override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
    // Each listen replaces any earlier receiver with one bound to the new sink.
    linkReceiver = createLinkReceiver(eventSink)
  }

  override fun onCancel(arguments: Any?) {
    linkReceiver = null
  }

  private fun createLinkReceiver(eventSink: EventChannel.EventSink): BroadcastReceiver? {
    return DeepLinkReceiver(eventSink)
  }

  /**
   * Never registered with the system; handleIntent calls onReceive directly, which sends the
   * intent's data string as an event, or an UNAVAILABLE error when the intent has no data.
   */
  class DeepLinkReceiver(private val eventSink: EventChannel.EventSink) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val dataString = intent.dataString
      if (dataString == null) {
        eventSink.error("UNAVAILABLE", "Link unavailable", null)
      } else {
        eventSink.success(dataString)
      }
    }
  }

  /**
   * The getUDID branch turns an empty id into an error.
   */
  private fun getAndroidId(): String {
    return Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
  }

  override fun onNewIntent(intent: Intent): Boolean {
    // Uses the registrar's context under registerWith, and otherwise the activity's application
    // context.
    val context = registrar?.context() ?: activity.applicationContext
    handleIntent(context, intent, false)
    // Returning false leaves the intent unconsumed, so other new-intent listeners still get it.
    return false
  }

  /**
   * Only ACTION_VIEW intents count as links. A link that arrives while no one is listening is kept
   * in latestLink, and in initialLink for the launch intent, but is not sent as an event. A launch
   * intent whose link is the initial link already, as on a reattach, is not handled again.
   */
  private fun handleIntent(context: Context, intent: Intent, isInitial: Boolean) {
    val action = intent.action
    val dataString = intent.dataString
    // Example: a launch with link L sets both fields. A reattach that hands over the same launch
    // intent is skipped because isInitial is true and L equals initialLink. A later new intent
    // carrying L is still handled, because isInitial is false.
    if (Intent.ACTION_VIEW == action && !(isInitial && dataString == initialLink)) {
      if (isInitial) initialLink = dataString
      latestLink = dataString
      if (linkReceiver != null) {
        linkReceiver!!.onReceive(context, intent)
      }
    }
  }

  /**
   * A null directoryName gives the root of the app's external files directory; null comes back
   * when that storage isn't available.
   */
  private fun getAppSpecificStoragePath(applicationContext: Context, directoryName: String?) : String? {
    // Get the app-specific directory for this type
    val appSpecificDirectory = applicationContext.getExternalFilesDir(directoryName)

    // Check that the directory is available
    if (appSpecificDirectory != null) {
      // Return the path of the directory, absolute where it is
      return if (appSpecificDirectory.isAbsolute) appSpecificDirectory.absolutePath else appSpecificDirectory.path
    }

    return null
  }


  private fun isEmulator(context: Context): Boolean {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // Counts as an emulator when the product is one of the two SDK names or there is no Android ID
    // at all.
    return Build.PRODUCT == "sdk" || Build.PRODUCT == "google_sdk" || androidId == null
  }

  private fun hasTestKeys(): Boolean {
    val buildTags = Build.TAGS
    // True only when the build tag string contains test-keys.
    return buildTags != null && buildTags.contains("test-keys")
  }

  private fun hasSuBinary(): Boolean {
    val paths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"
    )
    // True as soon as any one listed path exists.
    return paths.any { File(it).exists() }
  }

  // Asks "which su" for a su binary on the path
  private fun hasSuViaShell(): Boolean {
    var process: Process? = null
    return try {
      // Runs which from a fixed path; if that binary is missing, exec throws and the catch returns
      // false.
      process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
      // Any output line means which found su; a null first line means it did not.
      BufferedReader(InputStreamReader(process.inputStream)).readLine() != null
    } catch (t: Throwable) {
      false
    } finally {
      // The finally destroys the process on every path, including after an exception.
      process?.destroy()
    }
  }

  private fun isRooted(): Boolean {
    // Short-circuits, so the shell check runs only when the file checks found nothing.
    return hasTestKeys() || hasSuBinary() || hasSuViaShell()
  }

  private fun isPhysicalDeviceUnrooted(context: Context): Boolean {
    return !isEmulator(context) && !isRooted()
  }

  /**
   * Activity.requestPermissions exists only from API 23, hence the target annotation.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private fun requestCallPermission() {
    activity.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE),
            CALL_PERMISSION_REQUEST_CODE)
  }

  private fun onLocationPermissionRequest(@NonNull result: MethodChannel.Result) {
    // Reports the state before any request: true means already granted, while false means a dialog
    // may be showing, and its outcome is not sent back, so the caller must ask again.
    val granted = application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      requestLocationPermission()
    }
    result.success(granted)
  }

  @TargetApi(Build.VERSION_CODES.M)
  private fun requestLocationPermission() {
    activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
  }

  @TargetApi(Build.VERSION_CODES.M)
  private fun requestStoragePermission() {
    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST_CODE)
  }

  /**
   * Returns true when it stopped to request the permission and false after starting the call;
   * onMethodCall ignores this value.
   */
  private fun dialNumber(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result): Boolean {
    val number  = call.argument<String>("number")
    // Without CALL_PHONE the permission is requested and the call is answered with null, before any
    // call is placed.
    if (application.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      requestCallPermission();
      result.success(null)
      return true;
    }
    // Only the ends are trimmed: " 5551234 " gives tel:5551234.
    val uri = "tel:${number?.trim()}"
    val intent = Intent(Intent.ACTION_CALL)
    intent.data = Uri.parse(uri)
    // Started from the application context, so it needs a new task
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    application.startActivity(intent);
    // Answers with the number as received, before trimming.
    result.success(number)
    return false
  }

  private fun downloadFile(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
    val url  = call.argument<String>("url")
    val extension = call.argument<String>("extension")
    val name = call.argument<String>("name")
    // From API 33 (TIRAMISU) no check is made; below that, either storage permission on its own is
    // enough.
    val permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || application.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || application.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (!permissionCheck) {
      requestStoragePermission();
      result.success(false)
      return;
    }
    application.startService(
            DownloadFileService.newIntent(
                    application, url, extension, name
            )
    );
    // True only means the service was started; the download itself runs in DownloadFileService,
    // and its outcome is not reported here.
    result.success(true)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
    when(call.method) {
      "getPlatformVersion" -> {
        result.success("Android " + Build.VERSION.RELEASE);
      }
      "callNumber"-> {
        dialNumber(call, result);
      }
      "getUDID"-> {
        val value: String = getAndroidId()
        if (value == "") {
          result.error("UNAVAILABLE", "UDID not available.", null)
        } else {
          result.success(value)
        }
      }

      "getAppSpecificStoragePath" -> {
        val type  = call.argument<String>("type")
        // Answers null when the app's external directory isn't available.
        result.success(getAppSpecificStoragePath(application, type))
      }

      "getExternalStoragePublicDirectory" -> {
        val type  = call.argument<String>("type")
        val directory = Environment.getExternalStoragePublicDirectory(type)
        val absolutePath = if (directory.isAbsolute) directory.absolutePath else directory.path
        result.success(absolutePath)
      }

      "getExternalStorageDirectory" -> {
        val directory = Environment.getExternalStorageDirectory()
        val absolutePath = if (directory.isAbsolute()) directory.absolutePath else directory.path
        result.success(absolutePath)
      }

      "REQUEST_PERMISSION_LOCATION" -> {
        onLocationPermissionRequest(result)
      }

      "downloadFile" -> {
        downloadFile(call, result)
      }

      "isDeviceRooted" -> {
        // Reports true for a rooted device or an emulator
        result.success(!isPhysicalDeviceUnrooted(application))
      }

      "getInitialLink" -> {
        result.success(initialLink)
      }

      "getLatestLink" -> {
        result.success(latestLink)
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityPluginBinding = binding
    // Fresh channels are built on every attach, including reattach after a configuration change,
    // with the same names that registerWith uses.
    val channel = MethodChannel(flutterPluginBinding!!.binaryMessenger, "io.telraro.cyw_native_plugin")
    val deepLinkChannel = EventChannel(flutterPluginBinding!!.binaryMessenger, "io.telraro.cyw_native_plugin/deep_link_events")
    // The engine's application context must be an Application, or this cast throws.
    val application = flutterPluginBinding?.applicationContext as Application
    val activity = binding.activity
    attachChannels(channel, deepLinkChannel, application, activity, null)
  }

  /**
   * Shared by both embedding paths; registrar is null on the activity-binding path.
   */
  private fun attachChannels(methodChannel: MethodChannel, linkEventChannel: EventChannel, application: Application, activity: Activity, registrar: PluginRegistry.Registrar?) {
    this.application = application
    this.activity = activity
    this.registrar = registrar
    this.methodChannel = methodChannel
    methodChannel.setMethodCallHandler(this)
    linkEventChannel.setStreamHandler(this)

    // The listener goes to exactly one source: the registrar if present, otherwise the activity
    // binding.
    if (registrar != null) {
      registrar.addNewIntentListener(this)
    } else {
      activityPluginBinding?.addOnNewIntentListener(this)
    }

    // The launch intent is handed to handleIntent on every attach, which skips it on a reattach after
    // a configuration change, when its link is the initial link already.
    val context: Context = registrar?.context() ?: activity.applicationContext
    val intent: Intent = registrar?.activity()?.intent ?: activity.intent
    handleIntent(context, intent, true)
  }

  /**
   * Treated as a full detach; the reattach then runs the whole attach sequence again.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    // Only the binding reference is dropped; activity, application and the channels stay as they
    // were.
    activityPluginBinding = null
  }

  companion object {
    /**
     * Entry point for the registrar-based embedding; registrar.activity() must be non-null, or the
     * !! throws.
     */
    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
      val channel = MethodChannel(registrar.messenger(), "io.telraro.cyw_native_plugin")
      val deepLinkChannel = EventChannel(registrar.messenger(), "io.telraro.cyw_native_plugin/deep_link_events")
      // This instance never gets onAttachedToEngine, so flutterPluginBinding stays null on this
      // path.
      CywNativePlugin().attachChannels(channel, deepLinkChannel, registrar.context() as Application, registrar.activity()!!, registrar)
    }
  }
}
