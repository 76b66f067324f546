// Stand-in for the host's logging: hands on to kotlin-logging.
package fleet.util.logging

typealias KLogger = io.github.oshai.kotlinlogging.KLogger
typealias KotlinLogging = io.github.oshai.kotlinlogging.KotlinLogging

fun logger(func: () -> Unit): KLogger = KotlinLogging.logger(func)
