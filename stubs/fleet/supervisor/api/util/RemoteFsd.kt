// Stand-in for the host's side of launching a remote backend: the launch request, the launcher's
// arguments and output, and the connection to the address it reports.
package fleet.supervisor.api.util

import fleet.dock.api.ShipDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import java.nio.file.Files
import kotlin.io.path.writeText

data class RemoteFsdEndpointsEntity(val address: String)

class LauncherOutput(val port: Int?, val output: String, val errors: String)

// Writes a launch request naming the ship and the address it is reached at; returns its path.
fun getLaunchFsdShipRequestFilePath(ship: ShipDescriptor, ip: String): String {
  val file = Files.createTempFile("launch-ship-request", ".txt")
  file.writeText("ship=${ship.name}\naddress=$ip\n")
  return file.toString()
}

fun getLauncherStartArguments(fleetVersion: String, requestPath: String): List<String> =
  listOf("--version", fleetVersion, "--request", requestPath)

// Reads the launcher's lines until one says `port: N`; lines starting with "error" are its errors.
suspend fun Flow<String>.processLauncherOutput(): LauncherOutput {
  val output = StringBuilder()
  val errors = StringBuilder()
  val port = mapNotNull { line ->
    output.appendLine(line)
    if (line.startsWith("error")) errors.appendLine(line)
    line.takeIf { it.startsWith("port: ") }?.substringAfter("port: ")?.toIntOrNull()
  }.firstOrNull()
  return LauncherOutput(port, output.toString(), errors.toString())
}

suspend fun withRemoteFsdConnection(
  address: Flow<String>,
  body: suspend CoroutineScope.(remoteEndpoints: RemoteFsdEndpointsEntity) -> Unit,
) {
  val endpoints = RemoteFsdEndpointsEntity(address.first())
  coroutineScope { body(endpoints) }
}
