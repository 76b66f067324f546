/*
 * Launches ipconfig as a new process each time it is invoked.
 */
package fleet.wsl.frontend

internal object StartIpconfigProcess : () -> Process {
  override fun invoke(): Process {
    return ProcessBuilder("ipconfig").start()
  }
}
