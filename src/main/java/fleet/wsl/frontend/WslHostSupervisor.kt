package fleet.wsl.frontend

import fleet.dock.api.ShipDescriptor
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import kotlinx.coroutines.CoroutineScope

// The WSL distributions are the hosts; a ship is launched in one at the address that reaches it.
class WslHostSupervisor : ShipHostSupervisor {
  override val key: SupervisorKey = WslSupervisorKey

  override suspend fun hosts(): List<String> {
    // Without wsl.exe there is nothing to list, so no hosts rather than an error.
    if (!hasWslExe()) return emptyList()
    // Each host is a distribution id, which launchShip turns back into a WslId.
    return getWslDistributionList().map { it.id.id }
  }

  override suspend fun launchShip(
    host: String,
    ship: ShipDescriptor,
    fleetVersion: String,
    launcherPath: String,
    body: suspend CoroutineScope.(remoteEndpoints: RemoteFsdEndpointsEntity) -> Unit,
  ) {
    val wslId = WslId(host)
    // A distribution that isn't listed has no known version, and readWslIp detects the mode itself.
    val version = getWslDistributionList().firstOrNull { it.id == wslId }?.version
    withRemoteFsdShip(ship, fleetVersion, wslId, readWslIp(wslId, version), launcherPath, body)
  }
}
