package fleet.wsl.frontend

// Usage statistics of the WSL connector; registerConnector() registers its event log group.
object WslReports {
  val wslEventGroup: String = "wsl"
}
