// Stand-in for the host's settings store: a setting is the JVM system property of the key's name.
package fleet.frontend.settings

import fleet.common.settings.SettingsKey

// The property converted to the default's type; the default when it is unset, unreadable or not
// listed by the key's schema.
@Suppress("UNCHECKED_CAST")
fun <T> queryFrontendSettings(key: SettingsKey<T>): T {
  val value = System.getProperty(key.name) ?: return key.default
  if (key.configSchema?.values()?.contains(value) == false) return key.default
  return when (key.default) {
    is Boolean -> value.toBooleanStrictOrNull() ?: key.default
    else -> value
  } as T
}
