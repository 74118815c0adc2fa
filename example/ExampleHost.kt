// The example host's start: reads the calls file given by -Dcalls and prints a line for each result.
package io.telraro.cywnativeplugin

import android.provider.Settings
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // Seeds ANDROID_ID from -DandroidId before the host is built, so calls that read it, such as
    // getUDID, see this value; the default applies when the property is absent.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID,
        System.getProperty("androidId", "9774d56d682e549c"))
    // With -Dregistrar=true the plug-in is attached through registerWith, otherwise as v2; without
    // -Dlink the activity starts from a MAIN intent.
    val host = Host(System.getProperty("link"), System.getProperty("registrar") == "true")
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val words = line.trim().split(Regex("\\s+"))
      val arg = words.getOrNull(1)
      // The first word picks the command. grant needs an argument, and a bare name gets the
      // android.permission. prefix: CALL_PHONE becomes android.permission.CALL_PHONE. Any other
      // word is sent as a method call, with each later key=value word as an argument, so
      // "callNumber number=5550100" sends {number=5550100}.
      when (words[0]) {
        "grant" -> host.grant(if ('.' in arg!!) arg else "android.permission.$arg")
        "listen" -> host.listen()
        "cancel" -> host.cancel()
        "link" -> host.link(arg)
        "rotate" -> host.rotate()
        "detach" -> host.detach()
        else -> println("${words[0]} -> " + host.call(words[0], words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }))
      }
      host.events.forEach { println("event -> $it") }
      // Events are cleared after printing, so each line's output shows only the events that this
      // line caused.
      host.events.clear()
      host.asked().forEach(::println)
    }
  }
}
