// Stand-in for the host's OS detection. A run plays a Windows host with -Dfleet.os=Windows; os.name
// itself stays as it is, since the JDK's process launching reads it.
package fleet.api

class Os(val name: String) {
  companion object {
    fun local(): Os = Os(System.getProperty("fleet.os") ?: System.getProperty("os.name"))
  }
}

val Os.isWindows: Boolean get() = name.startsWith("Windows")
