// Stand-in for the host's supervisor API: a supervisor lists the hosts it reaches and launches ships there.
package fleet.supervisor.api

import fleet.dock.api.ShipDescriptor
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import kotlinx.coroutines.CoroutineScope

data class SupervisorKey(val id: String)

interface ShipHostSupervisor {
  val key: SupervisorKey

  suspend fun hosts(): List<String>

  suspend fun launchShip(
    host: String,
    ship: ShipDescriptor,
    fleetVersion: String,
    launcherPath: String,
    body: suspend CoroutineScope.(remoteEndpoints: RemoteFsdEndpointsEntity) -> Unit,
  )
}

fun ContributionScope.shipHostSupervisor(supervisor: ShipHostSupervisor) {
  supervisors += supervisor
}
