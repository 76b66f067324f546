/*
 * Finds wsl.exe with the Windows `where` command, keeping the found path in the shared wslPath,
 * and turns `wsl --list --verbose` output into name and version pairs. hasWslExe reuses the stored
 * path while that file still exists and otherwise runs the search again. The parser skips the
 * header and blank lines, drops a leading "*" marker, and throws OpenWslError on empty or
 * malformed output.
 */
package fleet.wsl.frontend

import fleet.util.AtomicRef
import fleet.util.decodeToStringUtf8
import fleet.util.logging.KLogger
import fleet.util.logging.logger

import java.nio.file.Path
import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private val log: KLogger by lazy { logger { } }

val wslPath: AtomicRef<Path?> = AtomicRef()

suspend fun getWslDistributionList(): List<WslDistributionAndVersion> {
    // The output is decoded as UTF-16LE before it is split into lines and parsed.
    return parseWslVerboseListOutput(getWslOutput(arrayOf("--list", "--verbose"), Charsets.UTF_16LE))
}

suspend fun hasWslExe(): Boolean {
    if (wslPath.get()?.exists() == true) {
        return true
    }
    // A stored path whose file no longer exists is cleared before the new search, so a failed
    // search leaves null rather than the old path.
    if (wslPath.get() != null) {
        wslPath.set(null)
    }
    wslPath.set(findWsl())
    return wslPath.get() != null
}

private suspend fun findWsl(): Path? {
    val process = runInterruptible(Dispatchers.IO) {
        ProcessBuilder("where", "wsl.exe").start()
    }
    // A non-zero exit code is only logged; the result still comes from whatever stdout holds.
    process.onExit().whenComplete { _, _ ->
        val exitCode = process.exitValue()
        if (exitCode != 0) {
            log.warn { "where wsl.exe exited with $exitCode" }
        }
    }

    // Only the first path printed by where is used, and only if it exists; otherwise null means
    // wsl.exe was not found.
    return runInterruptible(Dispatchers.IO) {
        process
            .inputStream
            .readAllBytes()
            .decodeToStringUtf8()
            .lines()
            .firstOrNull(String::isNotEmpty)
            ?.let(Path::of)
            ?.takeIf { it.exists() }
    }
}

private fun parseWslVerboseListOutput(allLines: List<String>): List<WslDistributionAndVersion> {
    if (allLines.isEmpty()) throw OpenWslError(title = "[wsl --list --verbose] parsing error: stdout is empty")
    // The first line is the column header, so it is dropped.
    val distroLines = allLines
        .drop(1)
        .filter { it.isNotBlank() }
    return distroLines
        .map { line ->
            val words = line.split(' ')
                .filter { it.isNotBlank() }
                .let {
                    // For example, "* Ubuntu Running 2" becomes ["Ubuntu", "Running", "2"], so the
                    // name is "Ubuntu" and the version is 2.
                    if (it.firstOrNull() == "*") it.drop(1)
                    else it
                }
            val distributionName = words.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: throw OpenWslError(
                    title = "[wsl --list --verbose] malformed distribution name",
                    details = parsingError(line, distroLines)
                )
            // The version must be the last word and must parse as an Int.
            val version = words.lastOrNull()?.toIntOrNull()
                ?: throw OpenWslError(
                    title = "[wsl --list --verbose] malformed version",
                    details = parsingError(line, distroLines)
                )
            WslDistributionAndVersion(
                id = WslId(distributionName),
                version = version
            )
        }
}

/**
 * The stderr section is appended only when stderrLines is non-null.
 */
private fun parsingError(line: String, stdoutLines: List<String>, stderrLines: List<String>? = null): String {
    return """
            line: $line
            stdout: ${stdoutLines.joinToString("\n")}          
            """.trimIndent() + stderrLines?.let { "\nstderr: ${it.joinToString("\n")}" }.orEmpty()
}
