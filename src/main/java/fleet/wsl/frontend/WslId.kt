package fleet.wsl.frontend

// A WSL distribution as wsl.exe names it (`wsl -d <id>`).
data class WslId(val id: String) {
  /**
   * The bare id, not the data class form WslId(id=...).
   */
  override fun toString(): String = id
}

data class WslDistributionAndVersion(val id: WslId, val version: Int)
