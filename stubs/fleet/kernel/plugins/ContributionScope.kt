// Stand-in for the host's plug-in scope: holds what a plug-in registers, for the host to start.
package fleet.kernel.plugins

import fleet.supervisor.api.ShipHostSupervisor

class ContributionScope {
  val supervisors = mutableListOf<ShipHostSupervisor>()
  val workers = mutableListOf<suspend () -> Unit>()
  val eventLogGroups = mutableListOf<String>()
}

fun ContributionScope.worker(body: suspend () -> Unit) {
  workers += body
}
