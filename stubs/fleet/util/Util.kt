// Stand-in for the host's utilities.
package fleet.util

import java.util.EnumSet
import java.util.concurrent.atomic.AtomicReference

typealias AtomicRef<T> = AtomicReference<T>

fun ByteArray.decodeToStringUtf8(): String = decodeToString()

inline fun <reified T : Enum<T>> enumSetOf(vararg elements: T): EnumSet<T> =
  EnumSet.noneOf(T::class.java).apply { addAll(elements) }
