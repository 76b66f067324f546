package fleet.wsl.frontend

import fleet.util.logging.KLogger
import fleet.util.logging.logger
import java.nio.charset.Charset
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

private val logger: KLogger by lazy { logger { } }

suspend fun getWslOutput(
  args: Array<String>,
  charset: Charset,
  exitValueHandler: (suspend (exitValue: Int) -> List<String>?)? = null,
): List<String> {
  val process = runWslCommand(*args)
  val (out, err) = coroutineScope {
    // Stderr is read at the same time as stdout, so a process that fills the stderr pipe first
    // can't block both sides.
    val err = async { runInterruptible(Dispatchers.IO) { process.errorStream.reader(charset).readLines() } }
    val out = async { runInterruptible(Dispatchers.IO) { process.inputStream.reader(charset).readLines() } }
    // A blocked read ignores cancellation, so the process is killed: both reads then end, and
    // readLines closes the streams.
    try { out.await() to err.await() }
    catch (e: CancellationException) {
      process.toHandle().destroyForcibly()
      throw e
    }
  }
  // Both streams have reached end of stream; the exit value is taken once the process has
  // terminated.
  val exitValue = runInterruptible(Dispatchers.IO) { process.waitFor() }
  return when (exitValue) {
    0 -> {
      if (err.any(String::isNotEmpty)) logger.warn { "wsl.exe: stderr is not empty: $err" }
      out
    }
    else -> exitValueHandler?.invoke(exitValue) ?: run {
      // quote arguments containing spaces so the reported command can be copied as is
      val arguments = args.joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }
      throw OpenWslError("The command `$arguments` terminates with exit code $exitValue",
                         """
                           stdout: ${out.joinToString("\n")}
                           stderr: ${err.joinToString("\n")}
                         """.trimIndent())
    }
  }
}

suspend fun runWslCommand(vararg args: String) : Process {
  logger.debug { "running wsl with args ${args.joinToString(" ")}" }
  return runInterruptible(Dispatchers.IO) {
    ProcessBuilder("${wslPath.get()}", *args).start()
  }
}

suspend fun windowsPath2wsl(wslId: WslId, windowsPath: String): String {
  return getWslOutput(arrayOf("-d", wslId.id, "-e", "wslpath", windowsPath), Charsets.UTF_8)
    .firstOrNull() ?: throw OpenWslError("Cannot convert $windowsPath to container path on $wslId, " +
                                         "empty output")
}
