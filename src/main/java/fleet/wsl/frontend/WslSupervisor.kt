/*
 * Starts a Fleet ship inside a WSL distribution and works out which IP address Windows uses to
 * reach it. registerConnector installs the WSL host supervisor and a worker on Windows only, and
 * registers the event log group on every OS. withRemoteFsdShip builds the quoted launcher
 * arguments and calls launchShip. launchShip first checks through ensurePathInWslIsAvailable that
 * the launcher exists, then returns the port parsed from the launcher's output. withRemoteFsdShip
 * connects to that port, runs the body, and asks the ship to quit in a finally block. readWslIp
 * chooses between loopback and a container address using the networking mode setting, wslinfo, ip
 * addr, hostname -I and Windows ipconfig.
 */
package fleet.wsl.frontend

import fleet.api.Os
import fleet.api.isWindows
import fleet.common.fus.eventLogGroup
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.withProgress
import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.fus.FusApiKind
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.createSimpleNotificationWithText
import fleet.frontend.notifications.errorsCategory
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.schema.protocol.ConfigSchema
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.shipHostSupervisor
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.supervisor.api.util.getLaunchFsdShipRequestFilePath
import fleet.supervisor.api.util.getLauncherStartArguments
import fleet.supervisor.api.util.processLauncherOutput
import fleet.supervisor.api.util.withRemoteFsdConnection
import fleet.util.decodeToStringUtf8
import fleet.util.enumSetOf
import fleet.util.logging.KLogger
import fleet.util.logging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.serialization.builtins.serializer
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

private val logger: KLogger by lazy {
  KotlinLogging.logger {}
}

/**
 * Values the user may store in the wsl.networkingMode setting; autoDetect is the default.
 */
private const val NETWORK_MODE_NAT = "nat"
private const val NETWORK_MODE_LOCALHOST = "localhost"
private const val NETWORK_MODE_AUTODETECT = "autoDetect"
/**
 * Values compared with the trimmed first non-blank line of `wslinfo --networking-mode`; wsl1 and
 * mirrored both make readWslIp return loopback.
 */
private const val WSL_NETWORK_MODE_LEGACY = "wsl1"
private const val WSL_NETWORK_MODE_MIRRORED = "mirrored"
private const val WSL_NETWORK_MODE_NAT = "nat"

/**
 * Stored only locally and limited by the schema to the three values. localhost skips detection
 * entirely, and nat turns a failed IP detection into an error instead of a loopback fallback.
 */
val wslNetworkingModeSettingKey: SettingsKey<String> = SettingsKey("wsl.networkingMode", NETWORK_MODE_AUTODETECT, String.serializer(), false,
  location = enumSetOf(SettingsLocation.LOCAL),
  configSchema = ConfigSchema.ExactValue(NETWORK_MODE_AUTODETECT, NETWORK_MODE_NAT, NETWORK_MODE_LOCALHOST),
)

/**
 * When true, withRemoteFsdShip puts "-d" in front of the launcher start arguments.
 */
val wslDebugSettingKey: SettingsKey<Boolean> = SettingsKey("wsl.debug", false, Boolean.serializer(), false, location = enumSetOf(SettingsLocation.LOCAL))

val WslSupervisorKey: SupervisorKey = SupervisorKey("fleet.wsl.supervisor")



/**
 * The supervisor and the hasWslExe worker exist only on Windows hosts.
 */
fun ContributionScope.registerConnector() {
  if (Os.local().isWindows) {
    shipHostSupervisor(WslHostSupervisor())
    worker {
      hasWslExe()
    }
  }


  eventLogGroup(WslReports::wslEventGroup, FusApiKind.Main)
}

private suspend fun launchShip(wslId: WslId, wslLauncherPath: String, launcherArgsString: String): Int {
  return withProgress("Launching fleet in WSL") {
    ensurePathInWslIsAvailable(wslId, wslLauncherPath)
    // The launcher path is wrapped in single quotes here, while launcherArgsString arrives already
    // quoted argument by argument.
    val launcherStartCommand = listOf("sh", "-c", "nohup '$wslLauncherPath' $launcherArgsString | cat")
    val wslCommand = arrayOf("-d", wslId.id, *launcherStartCommand.toTypedArray())
    val process = runWslCommand(*wslCommand)

    // When the parsed result carries a port, that port becomes the value of withProgress and
    // therefore of launchShip; otherwise the block below always throws.
    val result = process.inputStream.reader().buffered().lineSequence().asFlow().processLauncherOutput()
    // If no port was parsed, the process is force-killed and reaped so that exitValue and stderr
    // can be read. Without waitFor, exitValue would throw on a live process. It is killed through
    // its handle, as Process.destroyForcibly closes the streams on Linux.
    result.port ?: run {
      process.toHandle().destroyForcibly()
      process.waitFor()

      val stderr = process.errorStream.readAllBytes().decodeToString()
      val exitCode = process.exitValue()
      // Both branches throw OpenWslError; process stderr is added to the details only when it is
      // non-empty.
      if (stderr.isNotEmpty()) {
        throw OpenWslError("Fleet launcher exits with $exitCode and non-empty stderr", """
                            Output: >>>${result.output}<<<
                            Errors: >>>${result.errors}<<<
                            Process stderr: >>>${stderr}<<<
                            """.trimIndent())
      }
      else {
        throw OpenWslError("Fleet launcher exits with $exitCode", """
                            Output: >>>${result.output}<<<
                            Errors: >>>${result.errors}<<<
                            """.trimIndent())
      }
    }
  }
}

/**
 * The request file path is fixed once and used twice: to start the ship and to quit it afterwards.
 * Quitting happens whether body returns, throws or is cancelled.
 */
suspend fun withRemoteFsdShip(
  newShipDescriptor: ShipDescriptor,
  fleetVersion: String,
  wslId: WslId,
  wslIp: String,
  wslLauncherPath: String,
  body: suspend CoroutineScope.(remoteEndpoints: RemoteFsdEndpointsEntity) -> Unit,
) {
  val launchShipRequestPath = getLaunchFsdShipRequestFilePath(newShipDescriptor, wslIp)
  // The request file path is built as a Windows path and translated into the distribution's view
  // of the file system, so the launcher inside WSL can read it.
  val launchShipRequestWslPath = windowsPath2wsl(wslId, launchShipRequestPath)
  val debugLauncher = queryFrontendSettings(wslDebugSettingKey)
  // With debug on and start arguments ["a", "b"], the list becomes ["-d", "a", "b"].
  val launcherArgs = listOfNotNull(if (debugLauncher) "-d" else null) + getLauncherStartArguments(fleetVersion, launchShipRequestWslPath)
  // Each argument gets its own single quotes: ["-d", "x"] becomes "'-d' 'x'". This
  // string is spliced unquoted into the `sh -c` line in launchShip.
  val launcherArgsString = launcherArgs.joinToString("' '", "'", "'")
  try {

    val remoteFsdPort = launchShip(wslId, wslLauncherPath, launcherArgsString)

    val flow = MutableStateFlow("$wslIp:$remoteFsdPort")

    withRemoteFsdConnection(flow) { remoteEndpoints ->
      body(remoteEndpoints)
    }
  }
  finally {
    logger.info { "Shutting down dock in WSL" }
    // NonCancellable lets the shutdown run even when the caller's coroutine is cancelled, and
    // withTimeout caps it at five seconds.
    withContext(NonCancellable) {
      withTimeout(5.seconds) {
        quitShipOnWsl(wslId, launchShipRequestWslPath)
      }
    }
  }
}

private suspend fun ensurePathInWslIsAvailable(wslId: WslId, launcherPath: String) {
  val process = runWslCommand("-d", wslId.id, "sh", "-c", "ls '$launcherPath'")
  // A launcher that can't be listed within 30 seconds is not available: ls is killed (through its
  // handle, which leaves the streams open for the warning) and fails.
  runInterruptible {
    if (!process.waitFor(30, TimeUnit.SECONDS)) {
      process.toHandle().destroyForcibly()
      process.waitFor()
    }
  }
  // Any nonzero exit, including one from the kill above, counts as an inaccessible launcher. The
  // ls output is logged before the user-facing error is thrown.
  if (process.exitValue() != 0) {
    logger.warn {
      """
     Cannot ls '$launcherPath',
     Output: >>>${process.inputReader().readText()}<<<
     Stderr: >>>${process.errorReader().readText()}<<<""".trimIndent()
    }
    throw OpenWslError("Cannot access file: $launcherPath", """Please check that the file is available inside $wslId.
Restarting WSL (wsl --shutdown) might resolve the issue.""")
  }
}

/**
 * Decides in order. WSL version 1 or the localhost setting gives loopback without running any
 * command. Then wslinfo reporting wsl1 or mirrored gives loopback. Otherwise the container
 * addresses from ip addr decide.
 */
suspend fun readWslIp(wslId: WslId, version: Int?): String {
  val networkModeSetting = queryFrontendSettings(wslNetworkingModeSettingKey)
  if (version == 1 || networkModeSetting == NETWORK_MODE_LOCALHOST) {
    return "127.0.0.1"
  }

  // Only the first non-blank line counts, trimmed; the value is null when there is none.
  val networkingModeOutput = getWslOutput(arrayOf("-d", wslId.id, "wslinfo", "--networking-mode"), Charsets.UTF_8) { emptyList() }
    .firstOrNull { it.isNotBlank() }
    ?.trim()
  logger.info { "wslinfo provided '$networkingModeOutput' networking mode" }
  if (networkingModeOutput == WSL_NETWORK_MODE_LEGACY || networkingModeOutput == WSL_NETWORK_MODE_MIRRORED) {
    return "127.0.0.1"
  }

  val hostnameIOutput = getWslOutput(arrayOf("-d", wslId.id, "hostname", "-I"), Charsets.UTF_8) { emptyList() }.map(String::trim).filter(String::isNotBlank)
  logger.info { "hostname -I returned '$hostnameIOutput'" }
  var detectionFailureMessage = "Please ensure that `ip addr show up` prints at least one active interface."
  val ipAddrOutput = getWslOutput(arrayOf("-d", wslId.id, "ip", "addr", "show", "up"), Charsets.UTF_8) { exitCode ->
    when (exitCode) {
      127 -> {
        // Exit code 127 is the shell's "command not found", so the hint names the iproute2
        // package. For that case the output is treated as empty.
        detectionFailureMessage = "Please install `iproute2` in WSL and ensure that the `ip` command is available."
        emptyList()
      }
      else -> null
    }
  }

  // IPv4 addresses from `ip addr` without loopback; addresses also reported by `hostname -I` come first
  val ipsFromOutput =
    ipAddrOutput.asSequence()
      .map { it.trim() }
      .filter { it.contains("inet ") }
      .map { it.substringAfter("inet ").substringBefore('/') }
      .filter { !it.startsWith("127") }
      .sortedByDescending { hostnameIOutput.contains(it) }
      .toList()

  // With no usable address, an explicit or reported nat mode is an error. In any other mode
  // loopback is assumed and the user gets a warning notification.
  if (ipsFromOutput.isEmpty()) {
    when {
      networkModeSetting == NETWORK_MODE_NAT ||
      networkingModeOutput == WSL_NETWORK_MODE_NAT -> {
        logger.warn { "Failed to detect WSL container IP address. Output was: $ipAddrOutput" }
        throw OpenWslError("Failed to detect WSL container IP address", detectionFailureMessage)
      }
      else -> {
        change {
          createSimpleNotificationWithText(
            category = errorsCategory,
            title = "Failed to detect WSL networking mode", icon = NotificationIcon.warning,
            content = "Networking mode `localhost` is assumed. The connection might fail. $detectionFailureMessage"
          )
        }
        return "127.0.0.1"
      }
    }
  }
  else {
    // The nat setting or a reported nat mode takes the first address directly, so ipconfig runs
    // only when the mode is still undetermined.
    return when {
      networkModeSetting == NETWORK_MODE_NAT ||
      networkingModeOutput == WSL_NETWORK_MODE_NAT -> {
        logger.info { "Obtained WSL NAT IP, took first entry from $ipsFromOutput" }
        ipsFromOutput.first()
      }
      else -> {
        val ipconfigProcess = runInterruptible(Dispatchers.IO) {
          StartIpconfigProcess()
        }

        // The exit code is only logged, asynchronously once ipconfig ends; the output read below
        // does not depend on it.
        ipconfigProcess.onExit().whenComplete { _, _ ->
          val ipconfigExitCode = ipconfigProcess.exitValue()
          logger.warn { "ipconfig exited with $ipconfigExitCode" }
        }

        // Reads ipconfig's whole stdout until the stream ends.
        val ipconfigOutput = runInterruptible(Dispatchers.IO) { ipconfigProcess.inputStream.readAllBytes().decodeToStringUtf8() }
        // In mirrored mode the container shares the host's interfaces, so a WSL address that also
        // shows up in Windows `ipconfig` output means localhost reaches it. Only whole addresses
        // match: 172.28.1.5 is not in 172.28.1.50.
        if (ipsFromOutput.any { Regex("""(?<![\d.])${Regex.escape(it)}(?![\d.])""").containsMatchIn(ipconfigOutput) }) {
          logger.info {
            "Detected mirrored networking mode - container IP matches host IP. " +
            "WSL IPs are $ipsFromOutput"
          }
          "127.0.0.1"
        }
        else {
          logger.info {
            "Detected WSL in NAT mode, " +
            "took first entry from $ipsFromOutput"
          }
          ipsFromOutput.first()
        }
      }
    }
  }
}
