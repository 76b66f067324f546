package fleet.wsl.frontend

// Opening WSL failed: the title says what failed, the details what was seen and what may help.
class OpenWslError(val title: String, val details: String? = null) : Exception(title)
