// Stand-in for the host's progress reporting: runs the body and gives back its result.
package fleet.common

suspend fun <T> withProgress(title: String, body: suspend () -> T): T = body()
