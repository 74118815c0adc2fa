// Stands in for Flutter's embedding API (no registry serves io.flutter): a plug-in's hold on the activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
  private val newIntentListeners = ArrayList<PluginRegistry.NewIntentListener>()

  fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
    newIntentListeners.add(listener)
  }

  /** The host's part: hands a new intent to the listeners until one of them handles it. */
  fun onNewIntent(intent: Intent): Boolean = newIntentListeners.any { it.onNewIntent(intent) }
}
