// Stand-in for the host's kinds of usage statistics API.
package fleet.dock.connectors.fus

enum class FusApiKind { Main }
