// Stand-in for the host's usage statistics: records the plug-in's event log group in its scope.
package fleet.common.fus

import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.eventLogGroup(group: () -> Any, kind: FusApiKind) {
  eventLogGroups += "${group()} ($kind)"
}
