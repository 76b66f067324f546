/*
 * Exercises the WSL connector by putting throwaway shell scripts in place of wsl.exe and the
 * launcher, then checking what each function returns, prints or throws. Most tests write a script
 * with wsl() or network(), which also points wslPath at it, so every later wsl call in that test
 * runs the script. Settings are JVM system properties, read through queryFrontendSettings and
 * Os.local, so each test sets the ones it needs and clearSettings removes them afterwards. Tests
 * that need a real-looking distribution set wslPath to the program in stubs/bin.
 */
package fleet.wsl.frontend

import fleet.dock.api.ShipDescriptor
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.plugins.ContributionScope
import fleet.schema.protocol.ConfigSchema
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.createFile
import kotlin.io.path.deleteExisting
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds

/**
 * Declared with the same member name and type as ConfigSchema.ExactValue. The JVM's own annotation
 * hashCode on Probed is then the value ExactValueAnnotationImpl must reproduce.
 */
annotation class Probe(val values: Array<String>)

/**
 * Carries the same values that the ExactValueAnnotationImpl test builds.
 */
@Probe(["autoDetect", "nat"])
class Probed

// The host programs are those of stubs/bin (on PATH through the build; ipconfig prints 198.51.100.50
// and 203.0.113.9), or a throwaway wsl.exe written by a test.
class WslConnectorTest {
  /**
   * JUnit gives each test a fresh directory, so the scripts, logs and argument files of one test
   * never reach another.
   */
  @TempDir
  lateinit var dir: Path
  /**
   * Absolute, because tests compare wslPath against it and generated scripts exec it from another
   * working directory.
   */
  private val stubWsl = Path.of("stubs/bin/wsl.exe").toAbsolutePath()
  private val debian = WslId("Debian")
  private val ship = ShipDescriptor("ship")

  /**
   * Without this, a networking mode, debug flag or OS name set by one test would leak into the
   * next through the system properties.
   */
  @AfterEach
  fun clearSettings() = listOf("fleet.os", "wsl.networkingMode", "wsl.debug").forEach { System.clearProperty(it) }

  /**
   * Runs the suspend body under runBlocking, so the connector's suspend functions can be called
   * from plain JUnit tests.
   */
  private fun test(body: suspend CoroutineScope.() -> Unit) = runBlocking { body() }

  /**
   * The OpenWslError return type makes assertThrows expect exactly that exception, so any other
   * failure still fails the test.
   */
  private fun fails(body: suspend () -> Unit): OpenWslError = assertThrows { runBlocking { body() } }

  /**
   * A shebang and the executable bit are needed before the script can be run as a program.
   */
  private fun script(path: Path, body: String): Path = path.apply { writeText("#!/bin/sh\n$body\n"); toFile().setExecutable(true) }

  /**
   * Setting wslPath makes the connector use this script instead of searching for wsl.exe.
   */
  private fun wsl(body: String): Path = script(dir.resolve("wsl.exe"), body).also(wslPath::set)

  // A distribution where wslinfo prints mode (is missing when null), `ip addr` lists the addresses
  // (exits with ipExit) and `hostname -I` reports those of hostnameI.
  private fun network(mode: String?, vararg ips: String, hostnameI: String = "", ipExit: Int = 0) = wsl("""
    case "$*" in
      *wslinfo*) ${mode?.let { "echo $it" } ?: "exit 127"} ;;
      *hostname*) echo $hostnameI ;;
      *) echo '    inet 127.0.0.1/8 scope host lo'; ${ips.joinToString("") { "echo '    inet $it/20 scope global eth0'; " }}exit $ipExit ;;
    esac""")

  @Test
  fun `registerConnector registers the supervisor and the wsl exe worker on Windows only`() = test {
    // Os.local reads fleet.os, so the OS can be chosen without touching os.name.
    System.setProperty("fleet.os", "Linux")
    val linux = ContributionScope().apply { registerConnector() }
    assertEquals(0, linux.supervisors.size + linux.workers.size)
    System.setProperty("fleet.os", "Windows 11")
    val windows = ContributionScope().apply { registerConnector() }
    assertEquals(WslSupervisorKey, (windows.supervisors.single() as WslHostSupervisor).key)
    // The event log group is registered on Linux as well as on Windows, once each, while the
    // supervisor and the worker are registered on Windows only.
    assertEquals(1, linux.eventLogGroups.size)
    assertEquals(linux.eventLogGroups, windows.eventLogGroups)
    // Running the worker with no path set must find wsl.exe on PATH.
    wslPath.set(null)
    windows.workers.single()()
    assertEquals(stubWsl, wslPath.get())
  }

  @Test
  fun `hasWslExe reuses the path while it exists, searches again when it is gone, and fails with where`() = test {
    val old = dir.resolve("wsl.exe").createFile()
    wslPath.set(old)
    assertTrue(hasWslExe())
    assertEquals(old, wslPath.get())
    old.deleteExisting()
    assertTrue(hasWslExe())
    assertEquals(stubWsl, wslPath.get())
    // where finds no wsl.exe while the stand-in can't be run
    stubWsl.toFile().setExecutable(false, false)
    // The finally restores the executable bit for all users, which later tests that run stubWsl
    // depend on.
    try {
      wslPath.set(null)
      assertFalse(hasWslExe())
      assertEquals(emptyList<String>(), WslHostSupervisor().hosts())
    }
    finally {
      stubWsl.toFile().setExecutable(true, false)
    }
  }

  @Test
  fun `the distributions are read from the UTF-16LE verbose list`() = test {
    // The header and blank line are skipped and the star of the default distribution is dropped.
    // Only the first word is the name, so "Old Distro Stopped 1" becomes Old with version 1.
    wsl("printf '  NAME STATE VERSION\\n\\n* Ubuntu Running 2\\n  Old Distro Stopped 1\\n' | iconv -t UTF-16LE")
    val expected = listOf(WslDistributionAndVersion(WslId("Ubuntu"), 2), WslDistributionAndVersion(WslId("Old"), 1))
    assertEquals(expected, getWslDistributionList())
  }

  @Test
  fun `an empty list or a row whose last word is no version is an error`() {
    // No output at all must fail, not give an empty list.
    wsl("true")
    fails { getWslDistributionList() }
    wsl("printf 'NAME STATE VERSION\\n* Ubuntu Running\\n' | iconv -t UTF-16LE")
    val e = fails { getWslDistributionList() }
    assertEquals("[wsl --list --verbose] malformed version", e.title)
    assertTrue(e.details!!.startsWith("line: * Ubuntu Running\nstdout: * Ubuntu Running"))
  }

  @Test
  fun `a command gives its stdout on exit 0, else the handler's answer or an error naming it`() = test {
    // the streams end before the process does
    wsl("echo out; echo err >&2; exec >&- 2>&-; sleep 0.3; exit \"$1\"")
    // The script closes both streams and then sleeps before exiting, so getting "0" and "3" right
    // shows the exit code is taken from the finished process, not from the end of the streams.
    assertEquals(listOf("out"), getWslOutput(arrayOf("0"), Charsets.UTF_8))
    assertEquals(listOf("handled 3"), getWslOutput(arrayOf("3"), Charsets.UTF_8) { listOf("handled $it") })
    // A null from the handler falls through to the error. Its title quotes the argument with a
    // space ("a b"), and its details hold both streams.
    val e = fails { getWslOutput(arrayOf("4", "a b"), Charsets.UTF_8) { null } }
    assertEquals("The command `4 \"a b\"` terminates with exit code 4", e.title)
    assertEquals("stdout: out\nstderr: err", e.details)
    // more stderr than a pipe holds before stdout closes
    wsl("head -c 200000 /dev/zero >&2; exit 5")
    // The 200000 bytes of stderr exceed what a pipe usually buffers, so the call would hang unless
    // stderr is drained while the process runs. The preemptive timeout turns such a hang into a
    // failure.
    val answer = assertTimeoutPreemptively(Duration.ofSeconds(20)) { runBlocking { getWslOutput(arrayOf(), Charsets.UTF_8) { listOf("exit $it") } } }
    assertEquals(listOf("exit 5"), answer)
  }

  @Test
  fun `a Windows path is converted in the distribution, and empty output is an error`() = test {
    wslPath.set(stubWsl)
    // stubWsl performs the conversion; the drive letter becomes /mnt/c.
    assertEquals("/mnt/c/Users/me/request.json", windowsPath2wsl(debian, """C:\Users\me\request.json"""))
    wsl("true")
    fails { windowsPath2wsl(debian, """C:\x""") }
  }

  @Test
  fun `the localhost setting and mirrored wslinfo give localhost`() = test {
    // Every wsl call fails here, so the localhost setting must decide the address without asking
    // the distribution.
    wsl("exit 1")
    System.setProperty("wsl.networkingMode", "localhost")
    assertEquals("127.0.0.1", readWslIp(debian, 2))
    System.clearProperty("wsl.networkingMode")
    network("mirrored", "198.51.100.7")
    assertEquals("127.0.0.1", readWslIp(debian, 2))
  }

  @Test
  fun `NAT takes the first address, autodetect asks whether the host has a whole one`() = test {
    System.setProperty("wsl.networkingMode", "nat")
    // Under NAT the address printed by hostname -I (.8) wins over the first one listed by ip addr
    // (.7).
    network(null, "198.51.100.7", "198.51.100.8", hostnameI = "198.51.100.8")
    assertEquals("198.51.100.8", readWslIp(debian, 2))
    System.clearProperty("wsl.networkingMode")
    // wslinfo reporting nat overrides the check against the host's addresses: .50 is also an
    // ipconfig address, yet it is returned.
    network("nat", "198.51.100.50")
    assertEquals("198.51.100.50", readWslIp(debian, 2))
    // With no wslinfo answer, .50 matches an ipconfig address exactly, so the mode is taken as
    // mirrored and localhost is returned.
    network(null, "198.51.100.50")
    assertEquals("127.0.0.1", readWslIp(debian, 2))
    // .5 is only a prefix of the host's .50, so whole addresses must be compared for .5 to be
    // returned.
    network(null, "198.51.100.5")
    assertEquals("198.51.100.5", readWslIp(debian, 2))
  }

  @Test
  fun `no address fails under NAT and is localhost with a warning otherwise`() = test {
    System.setProperty("wsl.networkingMode", "nat")
    network(null)
    assertEquals("Please ensure that `ip addr show up` prints at least one active interface.", fails { readWslIp(debian, 2) }.details)
    System.clearProperty("wsl.networkingMode")
    // Exit code 127 from ip is reported as a missing iproute2 package rather than as no
    // interfaces.
    network("nat", ipExit = 127)
    assertEquals("Please install `iproute2` in WSL and ensure that the `ip` command is available.", fails { readWslIp(debian, 2) }.details)
    network(null)
    val printed = ByteArrayOutputStream()
    val stdout = System.out
    // The notification is printed to stdout, so it is captured here and checked after stdout is
    // restored.
    System.setOut(PrintStream(printed))
    try {
      assertEquals("127.0.0.1", readWslIp(debian, 2))
    }
    finally {
      System.setOut(stdout)
    }
    assertTrue(printed.toString().contains("Failed to detect WSL networking mode"))
  }

  @Test
  fun `a ship is launched with the converted request, connected to, and the dock quit whatever happened`() = test {
    val log = dir.resolve("wsl.log")
    // Logs each wsl invocation's arguments and then hands the call to stubWsl.
    wsl("echo \"$*\" >> $log; exec $stubWsl \"$@\"")
    val launcher = script(dir.resolve("launcher"), "echo \"$*\" > $dir/args; echo 'port: 4321'")
    // wsl.debug adds -d to the launcher's arguments, as checked below.
    System.setProperty("wsl.debug", "true")
    var address: String? = null
    // The body's own IllegalStateException must come through unchanged, not wrapped in an
    // OpenWslError.
    assertThrows<IllegalStateException> {
      runBlocking { withRemoteFsdShip(ship, "1.0", debian, "198.51.100.7", "$launcher") { address = it.address; error("body failed") } }
    }
    // The address joins the given IP with the port the launcher printed.
    assertEquals("198.51.100.7:4321", address)
    assertTrue(dir.resolve("args").readText().startsWith("-d --version 1.0 --request /"))
    // The dock quit call runs even though the body threw, and it may be logged after the launch
    // returns, hence the polling with a limit.
    withTimeout(5.seconds) { while (!log.readText().contains("' dock quit")) delay(50) }
  }

  @Test
  fun `a missing launcher, or one that prints no port, is an error with its output`() = test {
    wslPath.set(stubWsl)
    // A launcher that doesn't exist is reported by its path before anything is started.
    assertEquals("Cannot access file: /nowhere/launcher", fails { withRemoteFsdShip(ship, "1.0", debian, "127.0.0.1", "/nowhere/launcher") {} }.title)
    val launcher = script(dir.resolve("launcher"), "echo starting; echo broken >&2; exit 3")
    val e = fails { withRemoteFsdShip(ship, "1.0", debian, "127.0.0.1", "$launcher") {} }
    assertTrue(e.title.contains("launcher exits with"))
    // Each line from stdout and stderr appears in the details behind a >>> prefix.
    assertTrue(e.details!!.contains(">>>starting") && e.details!!.contains(">>>broken"))
  }

  @Test
  fun `quitting runs the request path with dock quit in the distribution`() = test {
    wslPath.set(stubWsl)
    val request = script(dir.resolve("request"), "echo \"$*\" > $dir/quit")
    // quitShipOnWsl returns the process, so the test waits for it before reading the file its
    // script wrote.
    assertEquals(0, quitShipOnWsl(debian, "$request").waitFor())
    assertEquals("dock quit\n", dir.resolve("quit").readText())
  }

  @Test
  fun `a networking mode that the schema does not list gives the default`() {
    // bridged is not among the schema's values, so the stub's queryFrontendSettings falls back to
    // the key's default.
    System.setProperty("wsl.networkingMode", "bridged")
    assertEquals("autoDetect", queryFrontendSettings(wslNetworkingModeSettingKey))
    assertEquals(listOf("autoDetect", "nat", "localhost"), wslNetworkingModeSettingKey.configSchema!!.values().toList())
  }

  @Test
  fun `ExactValueAnnotationImpl equals, hashes and prints as the annotation does`() {
    val impl = ExactValueAnnotationImpl(arrayOf("autoDetect", "nat"))
    val other = object : ConfigSchema.ExactValue {
      override fun values() = arrayOf("autoDetect", "nat")
      override fun annotationType() = ConfigSchema.ExactValue::class.java
    }
    // Equality follows the Annotation contract: any ExactValue with equal values and the same
    // annotationType is equal, whatever its class.
    assertEquals(impl, other)
    assertNotEquals(impl, ExactValueAnnotationImpl(arrayOf("autoDetect")))
    assertEquals(Probed::class.java.getAnnotation(Probe::class.java).hashCode(), impl.hashCode())
    assertEquals("@fleet.schema.protocol.ConfigSchema.ExactValue(values=[autoDetect, nat])", impl.toString())
  }

  @Test
  fun `the supervisor lists the distributions and launches at the address for the version`() = test {
    // The wrapper passes WSL_DISTRIBUTIONS to stubWsl, which lists Debian as version 2 and Legacy
    // as version 1.
    wsl("WSL_DISTRIBUTIONS='Debian:2 Legacy:1' exec $stubWsl \"$@\"")
    val supervisor = WslHostSupervisor()
    assertEquals(listOf("Debian", "Legacy"), supervisor.hosts())
    var address: String? = null
    supervisor.launchShip("Legacy", ship, "1.0", "${stubWsl.parent}/launcher") { address = it.address }
    assertTrue(address!!.startsWith("127.0.0.1:"))
  }
}
