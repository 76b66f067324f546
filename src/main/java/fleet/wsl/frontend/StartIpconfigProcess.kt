package fleet.wsl.frontend

private object StartIpconfigProcess : () -> Process {
  override fun invoke(): Process {
    // Starts ipconfig with no arguments; the caller owns the returned process and must read its
    // output.
    return ProcessBuilder("ipconfig").start()
  }
}
