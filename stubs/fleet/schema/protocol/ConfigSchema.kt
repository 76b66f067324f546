// Stand-in for the host's settings schema annotations. ExactValue lists the values a setting allows;
// it is an interface so that a run-time instance can implement it.
package fleet.schema.protocol

object ConfigSchema {
  interface ExactValue : Annotation {
    fun values(): Array<String>
    fun annotationType(): Class<out Annotation>
  }
}
