/*
 * Drives the plug-in through Host under Robolectric, as the Dart side would. Each test builds a
 * fresh Host, sends method or event channel calls and checks the reply strings, the collected
 * events and what asked() reports. Replies are compared as strings, so a null success reads "null"
 * and a Boolean reads "true" or "false". Tests that need a permission follow the same order: call,
 * check the request in asked(), grant, call again.
 */
package io.telraro.cywnativeplugin

import android.os.Build
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CywNativePluginTest {
  private fun setAndroidId(id: String) =
      Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)

  @Test
  fun platformVersionAndUnknownMethod() {
    val host = Host(null, false)
    assertEquals("Android 15", host.call("getPlatformVersion"))
    // No branch answers shareFile, so the reply comes through notImplemented.
    assertEquals("not implemented", host.call("shareFile"))
  }

  @Test
  fun callNumberNeedsCallPhone() {
    val host = Host(null, false)
    // Without CALL_PHONE the call answers null and only requests the permission; no CALL intent is
    // started.
    assertEquals("null", host.call("callNumber", mapOf("number" to "5550100")))
    val asked = host.asked()
    assertEquals("permission request -> [android.permission.CALL_PHONE]", asked[0])
    assertTrue(asked.none { "CALL tel:" in it })
    host.grant("android.permission.CALL_PHONE")
    // The reply echoes the number with its spaces, while the started intent shows tel:5550100
    // without them.
    assertEquals(" 5550100 ", host.call("callNumber", mapOf("number" to " 5550100 ")))
    assertEquals(listOf("activity started -> android.intent.action.CALL tel:5550100"), host.asked())
  }

  @Test
  fun udidIsAndroidIdAndEmptyIsUnavailable() {
    val host = Host(null, false)
    setAndroidId("9774d56d682e549c")
    assertEquals("9774d56d682e549c", host.call("getUDID"))
    // An empty ANDROID_ID counts as missing and gives the UNAVAILABLE error.
    setAndroidId("")
    assertEquals("error UNAVAILABLE: UDID not available.", host.call("getUDID"))
  }

  @Test
  fun storagePaths() {
    val host = Host(null, false)
    // Only the path's end is checked, because the external files root depends on Robolectric's
    // storage directory.
    assertTrue(host.call("getAppSpecificStoragePath", mapOf("type" to "Pictures")).endsWith("/Android/data/io.telraro.cywnativeplugin/Pictures"))
    assertEquals(Environment.getExternalStoragePublicDirectory("Music").path, host.call("getExternalStoragePublicDirectory", mapOf("type" to "Music")))
    assertEquals(Environment.getExternalStorageDirectory().absolutePath, host.call("getExternalStorageDirectory"))
  }

  @Test
  fun locationPermission() {
    val host = Host(null, false)
    assertEquals("false", host.call("REQUEST_PERMISSION_LOCATION"))
    assertEquals("permission request -> [android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]", host.asked()[0])
    // Both permissions are requested together, yet granting fine location alone turns the reply
    // true.
    host.grant("android.permission.ACCESS_FINE_LOCATION")
    assertEquals("true", host.call("REQUEST_PERMISSION_LOCATION"))
  }

  @Test
  fun downloadFileQueuesTheDownload() {
    val host = Host(null, false)
    assertEquals("true", host.call("downloadFile", mapOf("url" to "https://files.telraro.io/r.pdf", "extension" to "pdf", "name" to "r.pdf")))
    val asked = host.asked().single()
    // The mime type application/pdf is derived from extension pdf, and the destination is a file:
    // URI in the app's external Download directory.
    assertTrue(asked, asked.startsWith("download queued -> https://files.telraro.io/r.pdf title=r.pdf mime=application/pdf to=file:"))
    assertTrue(asked, asked.endsWith("/Android/data/io.telraro.cywnativeplugin/Download/r.pdf"))
  }

  @Test
  fun downloadFileBeforeAndroid13NeedsStorageGrant() {
    // Lowering SDK_INT below Android 13 makes downloadFile need storage permission; granting only
    // READ_EXTERNAL_STORAGE is enough for the second call to queue.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
    val host = Host(null, false)
    assertEquals("false", host.call("downloadFile", mapOf("url" to "https://files.telraro.io/r.pdf", "extension" to "pdf", "name" to "r.pdf")))
    val asked = host.asked()
    assertEquals("permission request -> [android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE]", asked[0])
    assertTrue(asked.none { it.startsWith("download") })
    host.grant("android.permission.READ_EXTERNAL_STORAGE")
    host.call("downloadFile", mapOf("url" to "https://files.telraro.io/r.pdf", "extension" to "pdf", "name" to "r.pdf"))
    assertTrue(host.asked().single().startsWith("download queued -> "))
  }

  @Test
  fun deviceRootedOnlyForEmulatorHere() {
    val host = Host(null, false)
    // With no ANDROID_ID set the check reports rooted; once this ID is set it reports false.
    assertEquals("true", host.call("isDeviceRooted"))
    setAndroidId("9774d56d682e549c")
    assertEquals("false", host.call("isDeviceRooted"))
  }

  @Test
  fun links() {
    assertEquals("null", Host(null, false).call("getInitialLink"))
    val host = Host("https://telraro.io/start", false)
    assertEquals("https://telraro.io/start", host.call("getInitialLink"))
    host.link("https://telraro.io/a")
    assertEquals("no events before listen", listOf<String>(), host.events)
    // The link sent before listen is not replayed on listen; only /b and the data-less intent's
    // error arrive.
    host.listen()
    host.link("https://telraro.io/b")
    host.link(null)
    assertEquals(listOf("https://telraro.io/b", "error UNAVAILABLE: Link unavailable"), host.events)
    host.cancel()
    host.link("https://telraro.io/c")
    // After cancel, /c adds no event, but it is still kept as the latest link across rotate, while
    // the initial link stays the start URI.
    assertEquals(2, host.events.size)
    host.rotate()
    assertEquals("https://telraro.io/c", host.call("getLatestLink"))
    assertEquals("https://telraro.io/start", host.call("getInitialLink"))
  }

  @Test
  fun lifecycle() {
    val host = Host(null, false)
    host.rotate()
    host.listen()
    host.link("https://telraro.io/a")
    assertEquals(listOf("https://telraro.io/a"), host.events)
    assertEquals("Android 15", host.call("getPlatformVersion"))
    host.detach()
    // Detaching removes the method handler, so the messenger answers notImplemented.
    assertEquals("not implemented", host.call("getPlatformVersion"))
  }

  @Test
  fun registerWithV1() {
    // Attached through registerWith, new intents reach the plug-in through the Registrar's
    // listener, with the same link behaviour as v2.
    val host = Host("https://telraro.io/start", true)
    assertEquals("https://telraro.io/start", host.call("getInitialLink"))
    host.listen()
    host.link("https://telraro.io/a")
    assertEquals(listOf("https://telraro.io/a"), host.events)
  }
}
