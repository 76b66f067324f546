// Stand-in for the host's settings keys.
package fleet.common.settings

import fleet.schema.protocol.ConfigSchema
import kotlinx.serialization.KSerializer

enum class SettingsLocation { LOCAL }

class SettingsKey<T>(
  val name: String,
  val default: T,
  val serializer: KSerializer<T>,
  val flag: Boolean,
  val location: Set<SettingsLocation> = emptySet(),
  val configSchema: ConfigSchema.ExactValue? = null,
)
