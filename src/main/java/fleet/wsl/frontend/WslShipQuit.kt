/*
 * Runs the single-quoted launch path with "dock quit" inside the given WSL distribution.
 */
package fleet.wsl.frontend

suspend fun quitShipOnWsl(
  wslId: WslId,
  launchShipRequestWslPath: String,
): Process {
  return runWslCommand(
    "-d", wslId.id, "'$launchShipRequestWslPath'", "dock", "quit",
  )
}
