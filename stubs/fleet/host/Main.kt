// Stand-in for the host program: loads the WSL connector as the host loads a plug-in, starts what it
// registered, lists each supervisor's hosts and, given a distribution (and a launcher path), launches a
// ship there. Arguments: [distribution [launcher path]].
package fleet.host

import fleet.dock.api.ShipDescriptor
import fleet.kernel.plugins.ContributionScope
import fleet.wsl.frontend.OpenWslError
import fleet.wsl.frontend.registerConnector
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>): Unit = runBlocking {
  val scope = ContributionScope()
  scope.registerConnector()
  scope.workers.forEach { it() }
  println("supervisors: ${scope.supervisors.map { it.key.id }}, workers: ${scope.workers.size}, event log groups: ${scope.eventLogGroups}")
  try {
    for (supervisor in scope.supervisors) {
      println("${supervisor.key.id} hosts: ${supervisor.hosts()}")
      val host = args.getOrNull(0) ?: continue
      val launcherPath = args.getOrNull(1) ?: Path.of("stubs/bin/launcher").toAbsolutePath().toString()
      supervisor.launchShip(host, ShipDescriptor("ship"), "1.0", launcherPath) { endpoints ->
        println("endpoints: ${endpoints.address}")
      }
    }
  }
  catch (e: OpenWslError) {
    System.err.println("OpenWslError: ${e.title}\n${e.details.orEmpty()}")
    exitProcess(1)
  }
}
