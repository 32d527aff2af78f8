/*
 * Holds a component's name, source, wraps flag and optional import line.
 */
package app.type.markdown

data class ComponentInfo(
  val name: String,
  val source: String,
  val wraps: Boolean,
  val importLine: String? = null,
)
