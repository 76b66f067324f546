package fleet.wsl.frontend

import fleet.schema.protocol.ConfigSchema
import java.util.Arrays

// Runtime instance of the ExactValue annotation holding the given values.
class ExactValueAnnotationImpl(
  private val valueArray: Array<String>,
) : ConfigSchema.ExactValue {

  override fun values(): Array<String> {
    return valueArray
  }

  override fun equals(other: Any?): Boolean {
    // Compares against any ExactValue implementation, not only this class, with array contents
    // compared element by element.
    if (other !is ConfigSchema.ExactValue) {
      return false
    }

    // values member
    if (!Arrays.equals(this.values(), other.values())) {
      return false
    }

    return true
  }

  override fun hashCode(): Int {
    // Follows the java.lang.annotation.Annotation contract: member name hash times 127, xor the
    // value's hash, so it matches a JDK-generated ExactValue with equal values.
    return (("values".hashCode() * 127) xor Arrays.hashCode(valueArray))
  }

  override fun toString(): String {
    return "@fleet.schema.protocol.ConfigSchema.ExactValue(values=${Arrays.toString(valueArray)})"
  }

  override fun annotationType(): Class<out Annotation> {
    return ConfigSchema.ExactValue::class.java
  }
}

// Builds the ExactValue schema of a settings key at run time: `ConfigSchema.ExactValue("a", "b")`.
fun ConfigSchema.ExactValue(vararg values: String): ConfigSchema.ExactValue = ExactValueAnnotationImpl(arrayOf(*values))
