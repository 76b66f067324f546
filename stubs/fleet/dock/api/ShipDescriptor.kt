// Stand-in for the host's description of a backend ("ship") to launch.
package fleet.dock.api

data class ShipDescriptor(val name: String)
