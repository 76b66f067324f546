// Stand-in for the host's state changes: runs the body.
package fleet.kernel

fun <T> change(body: () -> T): T = body()
